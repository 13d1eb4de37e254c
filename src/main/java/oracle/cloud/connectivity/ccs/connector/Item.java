package oracle.cloud.connectivity.ccs.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One app instance listed by the catalogue. No field of it is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Item {

}

package oracle.cloud.connectivity.ccs.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An OAuth account as the catalogue answers its creation. No field of it is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuthAccount {

}

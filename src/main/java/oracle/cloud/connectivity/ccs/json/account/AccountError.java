package oracle.cloud.connectivity.ccs.json.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The "error" object of an account answer. No field of it is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountError {

}

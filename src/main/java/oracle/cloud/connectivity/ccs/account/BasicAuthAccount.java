package oracle.cloud.connectivity.ccs.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A basic auth account as the catalogue answers it. Only its credentials are read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BasicAuthAccount {

	@JsonProperty("auth")
	private Auth	auth;

	public Auth getAuth() {
		return auth;
	}

	public void setAuth(Auth auth) {
		this.auth = auth;
	}
}

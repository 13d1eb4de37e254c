/*
 * Jackson bean for the "auth" object of a basic auth account, reached through BasicAuthAccount.
 * Unknown keys are ignored, and null fields are not written.
 */
package oracle.cloud.connectivity.ccs.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * The "auth" part of a basic auth account.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "username", "password" })
public class Auth {

	// JsonPropertyOrder writes this before password, and the key is the lowercase "username".
	@JsonProperty("username")
	private String	username;

	@JsonProperty("password")
	private String	password;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}

/*
 * Jackson bean for the catalogue registration that CCSUtils.saveCCSConfig uploads, with each of
 * its seven string fields mapped to the JSON key of the same name. Unknown keys in a read document
 * are skipped. Null fields are left out of written JSON, so an unset field is absent from the
 * output rather than written as null.
 */
package oracle.cloud.connectivity.ccs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The catalogue registration uploaded to CCSUtils.saveCCSConfig: the catalogue API, its token
 * endpoint and the client and user that sign in there. A null scope means the catalogue scopes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CCSConfig {

	@JsonProperty("apiEndpoint")
	private String apiEndpoint;
	/**
	 * The token endpoint, kept apart from apiEndpoint, which is the catalogue API itself.
	 */
	@JsonProperty("authEndpoint")
	private String authEndpoint;
	@JsonProperty("clientId")
	private String clientId;
	/**
	 * The secret and the password are plain strings and go into the JSON exactly as set; leaving
	 * either one null drops its key.
	 */
	@JsonProperty("clientSecret")
	private String clientSecret;
	/**
	 * The JSON key is "userName" with a capital N, unlike the lowercase "username" key of Auth.
	 */
	@JsonProperty("userName")
	private String userName;
	@JsonProperty("password")
	private String password;
	/**
	 * Because of NON_NULL, a null scope is absent from the JSON rather than sent as null.
	 */
	@JsonProperty("scope")
	private String scope;

	public String getApiEndpoint() {
		return apiEndpoint;
	}

	public void setApiEndpoint(String apiEndpoint) {
		this.apiEndpoint = apiEndpoint;
	}

	public String getAuthEndpoint() {
		return authEndpoint;
	}

	public void setAuthEndpoint(String authEndpoint) {
		this.authEndpoint = authEndpoint;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}
}

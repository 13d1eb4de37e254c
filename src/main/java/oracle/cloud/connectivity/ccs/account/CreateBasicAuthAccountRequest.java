/*
 * Jackson request body for creating an account with basic authentication, sent as an object with
 * the keys "name", "appInstanceId" and "auth", in that order.
 */
package oracle.cloud.connectivity.ccs.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * NON_NULL inclusion drops any field left unset, so a request without credentials serializes only
 * "name" and "appInstanceId".
 */
@JsonIgnoreProperties
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonPropertyOrder({ "name", "appInstanceId", "auth" })
public class CreateBasicAuthAccountRequest {
	
	@JsonProperty("name")
	private String	name;

	@JsonProperty("appInstanceId")
	private String	appInstanceId;

	// The Auth object is written as a nested JSON object under "auth".
	@JsonProperty("auth")
	private Auth	auth;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAppInstanceId() {
		return appInstanceId;
	}

	public void setAppInstanceId(String appInstanceId) {
		this.appInstanceId = appInstanceId;
	}

	public Auth getAuth() {
		return auth;
	}

	public void setAuth(Auth auth) {
		this.auth = auth;
	}	
	
}

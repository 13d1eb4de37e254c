/*
 * Jackson request body that CCSOAuth2.getAccount sends to create or update an account. It fixes
 * key order to "name", "appInstanceId", "auth" and omits null fields, so an account built without
 * auth sends only its name and instance id.
 */
package oracle.cloud.connectivity.ccs.json.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "name", "appInstanceId", "auth" })
public class CreateAccountRequest {

	@JsonProperty("name")
	private String			name;

	@JsonProperty("appInstanceId")
	private String			appInstanceId;

	// Typed as Object so any serializable credential structure can be attached.
	@JsonProperty("auth")
	private Object			auth;



	// Jackson needs this no-argument constructor to build the object when reading JSON.
	public CreateAccountRequest() {

	}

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

	public Object getAuth() {
		return auth;
	}

	public void setAuth(Object auth) {
		this.auth = auth;
	}

}

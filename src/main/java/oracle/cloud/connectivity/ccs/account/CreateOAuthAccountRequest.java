/*
 * Jackson request body for creating an OAuth account, sent as "name", "appInstanceId" and
 * "default" in that order, with unset fields omitted.
 */
package oracle.cloud.connectivity.ccs.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonIgnoreProperties
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonPropertyOrder({ "name", "appInstanceId", "default" })
public class CreateOAuthAccountRequest {

	@JsonProperty("name")
	private String	name;

	@JsonProperty("appInstanceId")
	private String	appInstanceId;

	// The JSON key "default" is a Java keyword, so it is held in _default. Being a Boolean rather
	// than a boolean, it stays null until set and is then left out of the output instead of sent
	// as false.
	@JsonProperty("default")
	private Boolean	_default;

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

	// Jackson binds the property through the @JsonProperty on the field, not through this getter's
	// name.
	public Boolean getDefault() {
		return _default;
	}

	public void setDefault(Boolean _default) {
		this._default = _default;
	}	
}

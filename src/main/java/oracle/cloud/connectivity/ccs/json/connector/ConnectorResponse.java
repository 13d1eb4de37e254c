/*
 * Jackson bean for one app instance as the catalogue returns it, and the element type of the
 * Connectors list in this package. Unknown keys are ignored, nulls are not written, and output
 * keeps the order id, name, title, authType.
 */
package oracle.cloud.connectivity.ccs.json.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * An app instance as the catalogue answers it. authType is "basic", "apikey" or "oauth2".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "id", "name", "title", "authType" })
public class ConnectorResponse {

	@JsonProperty("id")
	private String id;
	@JsonProperty("name")
	private String name;
	@JsonProperty("title")
	private String title;
	// A raw string rather than an enum, so a value other than "basic", "apikey" or "oauth2" still
	// reads without error.
	@JsonProperty("authType")
	private String authType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}
}

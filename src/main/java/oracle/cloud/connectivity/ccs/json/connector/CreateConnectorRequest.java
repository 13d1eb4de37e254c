/*
 * Jackson body sent when an app instance is created or updated in the catalogue. Null fields are
 * not written, so a request that sets only the definition and title carries no client keys at all.
 * Keys come out in the order appDefinitionId, title, clientId, clientSecret.
 */
package oracle.cloud.connectivity.ccs.json.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Body of the POST and PUT of an app instance: the app definition, the OAuth client to use with it
 * and the instance title.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "appDefinitionId", "title", "clientId", "clientSecret" })
public class CreateConnectorRequest {

	@JsonProperty("appDefinitionId")
	private String appDefinitionId;
	// The instance title, which ConnectorResponse reads back under the same "title" key.
	@JsonProperty("title")
	private String title;
	// clientId and clientSecret name the OAuth client used with the definition, and the secret
	// goes out as plain JSON text exactly as set.
	@JsonProperty("clientId")
	private String clientId;
	@JsonProperty("clientSecret")
	private String clientSecret;

	public String getAppDefinitionId() {
		return appDefinitionId;
	}

	public void setAppDefinitionId(String appDefinitionId) {
		this.appDefinitionId = appDefinitionId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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
}

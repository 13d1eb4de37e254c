package oracle.cloud.connectivity.ccs.json.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The app instances the catalogue lists for an app definition.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Connectors {

	@JsonProperty("items")
	private List<ConnectorResponse> items;

	public List<ConnectorResponse> getItems() {
		return items;
	}

	public void setItems(List<ConnectorResponse> items) {
		this.items = items;
	}
}

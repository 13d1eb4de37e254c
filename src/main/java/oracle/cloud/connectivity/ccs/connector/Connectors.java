package oracle.cloud.connectivity.ccs.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The app instances the catalogue lists for an app definition.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Connectors {

	@JsonProperty("items")
	private List<Item> items;

	public List<Item> getItems() {
		return items;
	}

	public void setItems(List<Item> items) {
		this.items = items;
	}
}

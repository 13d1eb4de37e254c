/*
 * Jackson wrapper for a catalogue's app definition listing: the "items" array reads into a list of
 * Item, and other top-level keys are ignored.
 */
package oracle.cloud.connectivity.ccs.ocdl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The app definitions of a catalogue.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OCDLs {

    /**
     * Stays null when the answer has no "items" key, so check it before iterating.
     */
    @JsonProperty("items")
    private List<Item> items;

    public OCDLs() {
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }
}

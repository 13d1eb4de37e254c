/*
 * Jackson bean for one catalogue app definition, used both as an element of the OCDLs listing and
 * as the saved JSON of a deployed catalogue adapter. Unknown keys are skipped, so fuller catalogue
 * answers still parse, and null fields are not written, so a saved adapter keeps only what was
 * set. Output key order is fixed by JsonPropertyOrder.
 */
package oracle.cloud.connectivity.ccs.ocdl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * An app definition of a catalogue. It is also the content of a deployed catalogue adapter: it is
 * written as JSON on deployment and read back on registration.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "id",
    "type",
    "version",
    "catalog",
    "title",
    "description",
    "state",
    "icons"
})
public class Item {

    // The definition's catalogue id. With NON_NULL, an unset id is absent from a saved adapter
    // rather than written as null.
    @JsonProperty("id")
    private String id;
    @JsonProperty("type")
    private String type;
    // A nested object, not a string: {"major": 2} reads into a Version with major 2, and any other
    // keys inside it are dropped by ignoreUnknown.
    @JsonProperty("version")
    private Version version;
    @JsonProperty("catalog")
    private String catalog;
    @JsonProperty("title")
    private String title;
    @JsonProperty("description")
    private String description;
    // "active" for a definition in use.
    @JsonProperty("state")
    private String state;
    @JsonProperty("icons")
    private Icons icons;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Icons getIcons() {
        return icons;
    }

    public void setIcons(Icons icons) {
        this.icons = icons;
    }

    /**
     * The version of an app definition, such as {"major": 2}. Only the major part is used.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Version {

        /**
         * An Integer rather than an int, so a version without a "major" key stays null instead of
         * becoming 0, and NON_NULL then leaves the key out when written.
         */
        @JsonProperty("major")
        private Integer major;

        public Integer getMajor() {
            return major;
        }

        public void setMajor(Integer major) {
            this.major = major;
        }
    }
}

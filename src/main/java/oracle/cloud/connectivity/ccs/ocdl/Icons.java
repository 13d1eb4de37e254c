/*
 * Bean that holds the PNG icon images at four sizes as data URIs and is read and written as JSON
 * by Jackson. Fields are written in the order x32, x46, x72, x92, and null fields are left out.
 * Each setter makes sure the stored value is a data URI, so icons read from bare base64 text and
 * icons that already carry a URI come out in the same form.
 */
package oracle.cloud.connectivity.ccs.ocdl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonIgnoreProperties
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonPropertyOrder({
    "x32",
    "x46",
    "x72",
    "x92"
})
public class Icons {


    // Prefix added by the setters to any value that does not already begin with "data:".
    public static final String DATA_IMAGE_PNG_BASE64_URI_SCHEME = "data:image/png;base64,";

    @JsonProperty("x32")
    private String x32;
    @JsonProperty("x46")
    private String x46;
    @JsonProperty("x72")
    private String x72;
    @JsonProperty("x92")
    private String x92;

    public Icons() {
        return;
    }

    public String getX32() {

        return x32;
    }

    // Must not be called with null, since startsWith runs on the argument. For example "abc" is
    // stored as "data:image/png;base64,abc", while "data:image/gif;base64,abc" is kept unchanged.
    public void setX32(String x32) {
		if(!x32.startsWith("data:")){
        this.x32 = DATA_IMAGE_PNG_BASE64_URI_SCHEME + x32;
		} else {
			this.x32 = x32;
		}
    }

    public String getX46() {
        return x46;
    }

    // Same prefixing rule as setX32.
    public void setX46(String x46) {
		if(!x46.startsWith("data:")){
			this.x46 = DATA_IMAGE_PNG_BASE64_URI_SCHEME + x46;
		} else {
			this.x46 = x46;
		}

    }

    @JsonProperty("x72")
    public String getX72() {
        return x72;
    }

    // Same prefixing rule as setX32.
    public void setX72(String x72) {
		if(!x72.startsWith("data:")){
			this.x72 = DATA_IMAGE_PNG_BASE64_URI_SCHEME + x72;
		} else {
			this.x72 = x72;
		}

    }

    public String getX92() {
        return x92;
    }

    // Same prefixing rule as setX32.
    public void setX92(String x92) {
		if(!x92.startsWith("data:")){
			this.x92 = DATA_IMAGE_PNG_BASE64_URI_SCHEME + x92;
		} else {
			this.x92 = x92;
		}
    }
}

/*
 * Jackson bean for the error body of a catalogue answer. Unknown keys are skipped, so extra error
 * fields do not stop parsing, and null fields are omitted on output.
 */
package oracle.cloud.connectivity.ccs.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The body under "error" of a catalogue error answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CCSErrorDetail {

	@JsonProperty("code")
	private String code;
	/**
	 * The error text, which stays null when the answer has no "message" key.
	 */
	@JsonProperty("message")
	private String message;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}

/*
 * Jackson binding for a service error body of the form {"error": {...}}. CCSOAuth2.test reads its
 * message and code.
 */
package oracle.cloud.connectivity.ccs.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonPropertyOrder({ "error" })
public class CCSError {

	@JsonProperty("error")
	private CCSErrorDetail error;

	@JsonProperty("error")
	public CCSErrorDetail getError() {
		return error;
	}

	@JsonProperty("error")
	public void setError(CCSErrorDetail error) {
		this.error = error;
	}
	
	
}

/*
 * Jackson binding for the account object the CCS service returns from create and update calls.
 * CCSOAuth2.getAccount reads only accountId from it and returns the whole object to its caller.
 * Fields the service leaves out stay null and are omitted if the object is written back out.
 */
package oracle.cloud.connectivity.ccs.json.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

import oracle.cloud.connectivity.ccs.json.CCSLink;

@JsonIgnoreProperties
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
	"accountId",
	"name",
	"appInstanceId",
	"error",
	"valid",
	"links"
})
public class AccountResponse {

	@JsonProperty("accountId")
	private String accountId;
	@JsonProperty("name")
	private String name;
	@JsonProperty("appInstanceId")
	private String appInstanceId;
	// Kept as a plain Object, so Jackson binds whatever JSON structure arrives here into generic
	// maps, lists or scalars.
	@JsonProperty("auth")
	private Object auth;
	// Bound to AccountError, which expects an object here; a plain string would fail to bind.
	@JsonProperty("error")
	private AccountError error; //Service returns error as object.
	@JsonProperty("valid")
	private String valid;
	@JsonProperty("links")
	private List<CCSLink> links = null;

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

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

	public Object getAuth() {
		return auth;
	}

	public void setAuth(Object auth) {
		this.auth = auth;
	}

	public String getValid() {
		return valid;
	}

	public void setValid(String valid) {
		this.valid = valid;
	}

	public AccountError getError() {
		return error;
	}

	public void setError(AccountError error) {
		this.error = error;
	}

	public List<CCSLink> getLinks() {
		return links;
	}

	public void setLinks(List<CCSLink> links) {
		this.links = links;
	}

}

/*
 * Jackson bean for the claim set of a JWT assertion, which JwtUtils.buildJwtPayload serialises
 * under the short claim names of the JsonProperty annotations. The three time claims are boxed
 * Long rather than long so that an unset one can stay null; a primitive would default to 0 and
 * would always be written.
 */
package oracle.cloud.security.oauth.jwt.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The registered claims of a JWT assertion. Times are seconds since the epoch. Unset claims are
 * left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JwtPayload {

	@JsonProperty("iss")
	private String issuer;

	@JsonProperty("sub")
	private String subject;

	/**
	 * A single string, so aud is written as one value, not as an array.
	 */
	@JsonProperty("aud")
	private String audience;

	/**
	 * Seconds, not milliseconds: a value from System.currentTimeMillis must be divided by 1000
	 * first, e.g. 1700000000000 becomes 1700000000.
	 */
	@JsonProperty("exp")
	private Long expirationTime;

	@JsonProperty("nbf")
	private Long notBeforeTime;

	@JsonProperty("iat")
	private Long issueTime;

	@JsonProperty("jti")
	private String jwtId;

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getAudience() {
		return audience;
	}

	public void setAudience(String audience) {
		this.audience = audience;
	}

	public Long getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(Long expirationTime) {
		this.expirationTime = expirationTime;
	}

	public Long getNotBeforeTime() {
		return notBeforeTime;
	}

	public void setNotBeforeTime(Long notBeforeTime) {
		this.notBeforeTime = notBeforeTime;
	}

	public Long getIssueTime() {
		return issueTime;
	}

	public void setIssueTime(Long issueTime) {
		this.issueTime = issueTime;
	}

	public String getJwtId() {
		return jwtId;
	}

	public void setJwtId(String jwtId) {
		this.jwtId = jwtId;
	}
}

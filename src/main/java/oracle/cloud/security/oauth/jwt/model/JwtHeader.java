package oracle.cloud.security.oauth.jwt.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The JOSE header of a JWT assertion. Unset fields are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JwtHeader {

	/** e.g. RS256, ES256 or PS256; picks the signer in JwtTokenManager. */
	@JsonProperty("alg")
	private String algorithm;

	/** e.g. JWT */
	@JsonProperty("typ")
	private String type;

	@JsonProperty("kid")
	private String keyId;

	/** Base64url SHA-1 thumbprint of the signing certificate. */
	@JsonProperty("x5t")
	private String x509CertThumbprint;

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getX509CertThumbprint() {
		return x509CertThumbprint;
	}

	public void setX509CertThumbprint(String x509CertThumbprint) {
		this.x509CertThumbprint = x509CertThumbprint;
	}
}

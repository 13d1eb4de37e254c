package oracle.cloud.security.oauth.jwt.assertionGenerationService;

import java.security.PrivateKey;

/**
 * This interface provides a method to create jwt assertion after
 * doing the signing operation.
 *
 */
public interface JwtAssertionService {

	/**
	 * This method generates oauth jwt assertion for jwt header and payload by signing the content
	 * by using specified algorithm with private key
	 *
	 * @param header
	 * @param payload
	 * @param privateKey
	 * @return the serialized signed assertion
	 */
	public String generateAssertion(String header, String payload, PrivateKey privateKey);

}

/*
 * Builds a signed JWT assertion. JwtUtils turns the header and payload models into JSON strings,
 * and the header's algorithm name picks an RSA or elliptic-curve signing service. That service
 * then signs and serializes the token with the given private key. Any failure along the way,
 * including an unknown algorithm, is logged and rethrown as a JWTException carrying the cause's
 * message.
 */
package oracle.cloud.security.oauth.jwt;

import com.nimbusds.jose.JWSAlgorithm;

import java.security.PrivateKey;

import oracle.cloud.security.oauth.jwt.assertionGenerationService.ESAlgJwtAssertionService;
import oracle.cloud.security.oauth.jwt.assertionGenerationService.JwtAssertionService;
import oracle.cloud.security.oauth.jwt.assertionGenerationService.RSAlgJwtAssertionService;
import oracle.cloud.security.oauth.jwt.model.JwtHeader;
import oracle.cloud.security.oauth.jwt.model.JwtPayload;
import oracle.cloud.security.oauth.jwt.utils.JWTException;
import oracle.cloud.security.oauth.jwt.utils.JwtUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JwtTokenManager apis generate JWT assertion.
 */
public class JwtTokenManager {

	/*
	 * Creating Logger object for JwtTokenManager
	 */
	private static final Logger log = LoggerFactory.getLogger(JwtTokenManager.class);

	/**
	 *
	 * Description:This is an public api allows the customer to generate jwt assertion token
	 *
	 * @param jwtHeader
	 * @param jwtPayload
	 * @param signatureKey
	 * @return assertion
	 */
	public String getJWTAssertionToken(final JwtHeader jwtHeader, final JwtPayload jwtPayload,
			final PrivateKey signatureKey) {
		JwtAssertionService jwtAssertionService = null;
		try {
			// Both JSON strings are built before the algorithm is checked, so a header or payload
			// that cannot be serialized fails here even when the algorithm is unsupported.
			final String jwtHeaderJSONString = JwtUtils.buildJwtHeader(jwtHeader);
			final String jwtPayloadJSONString = JwtUtils.buildJwtPayload(jwtPayload);
			// Names are compared ignoring case, so "rs256" selects the same service as "RS256".
			if (jwtHeader.getAlgorithm().equalsIgnoreCase(JWSAlgorithm.RS256.getName())
					|| jwtHeader.getAlgorithm().equalsIgnoreCase(JWSAlgorithm.RS384.getName())
					|| jwtHeader.getAlgorithm().equalsIgnoreCase(JWSAlgorithm.RS512.getName())) {
				jwtAssertionService = new RSAlgJwtAssertionService();
			} else if (jwtHeader.getAlgorithm().equalsIgnoreCase(JWSAlgorithm.ES256.getName())
					|| jwtHeader.getAlgorithm().equalsIgnoreCase(JWSAlgorithm.ES384.getName())
					|| jwtHeader.getAlgorithm().equalsIgnoreCase(JWSAlgorithm.ES512.getName())) {
				jwtAssertionService = new ESAlgJwtAssertionService();
			} else if (jwtHeader.getAlgorithm().equalsIgnoreCase(JWSAlgorithm.PS256.getName())
					|| jwtHeader.getAlgorithm().equalsIgnoreCase(JWSAlgorithm.PS384.getName())
					|| jwtHeader.getAlgorithm().equalsIgnoreCase(JWSAlgorithm.PS512.getName())) {
				// PS algorithms use the RSA service as well. The algorithm written into the header
				// JSON decides which RSA scheme is applied during signing.
				jwtAssertionService = new RSAlgJwtAssertionService();
			} else {
				// Thrown inside the try, so the catch below logs it and rewraps it as a new
				// JWTException.
				throw new JWTException("Unsupported algorithm " + jwtHeader.getAlgorithm(), null);
			}
			return jwtAssertionService.generateAssertion(jwtHeaderJSONString, jwtPayloadJSONString, signatureKey);
		} catch (final Exception ex) {
			log.error("JwtTokenManager#getJWTAssertionToken: {} ",ex);
			throw new JWTException(ex.getMessage(), ex);
		}

	}

}

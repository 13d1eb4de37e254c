/*
 * Signs a JWT with an elliptic-curve private key. The header and payload JSON strings are parsed
 * into Nimbus header and claims objects, signed with ECDSA, and returned in compact serialized
 * form. Any failure is logged and rethrown as a JWTException.
 */
package oracle.cloud.security.oauth.jwt.assertionGenerationService;

import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;

import oracle.cloud.security.oauth.jwt.utils.JWTException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * It is Elliptic Curve Algorithm Implementation JWT Assertion generation service
 *
 */

public class ESAlgJwtAssertionService implements JwtAssertionService {

	/*
	 * Creating Logger object for ESAlgJwtAssertionService
	 */
	private static final Logger log = LoggerFactory.getLogger(ESAlgJwtAssertionService.class);

	@Override
	public String generateAssertion(final String header, final String payload, final PrivateKey privateKey) {
		try {
			// The key is cast to ECPrivateKey, so passing an RSA key fails here with a
			// ClassCastException that the catch wraps.
			final JWSSigner signer = new ECDSASigner((ECPrivateKey) privateKey);
			final SignedJWT signedJWT = new SignedJWT(JWSHeader.parse(header), JWTClaimsSet.parse(payload));
			signedJWT.sign(signer);
			return signedJWT.serialize();
		} catch (final Exception ex) {
			log.error("ESAlgJwtAssertionService#generateAssertion: {} ",ex);
			throw new JWTException(ex.getMessage(), ex);
		}
	}

}

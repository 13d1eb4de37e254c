/*
 * Signs a JWT with an RSA private key. The header and payload JSON strings are parsed into Nimbus
 * objects, signed with RSASSASigner using the algorithm named in the header, and returned as the
 * compact dot-separated token. Failures are logged and rethrown as JWTException.
 */
package oracle.cloud.security.oauth.jwt.assertionGenerationService;

import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.security.PrivateKey;

import oracle.cloud.security.oauth.jwt.utils.JWTException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * It is RSA Algorithm Implementation JWT Assertion generation service
 */
public class RSAlgJwtAssertionService implements JwtAssertionService {

	/*
	 * Creating Logger object for RSAlgJwtAssertionService
	 */
	private static final Logger log = LoggerFactory.getLogger(RSAlgJwtAssertionService.class);

	@Override
	public String generateAssertion(final String header, final String payload, final PrivateKey privateKey) {
		try {
			// Takes the PrivateKey without a cast, and JwtTokenManager routes both RS and PS
			// algorithms here.
			final JWSSigner signer = new RSASSASigner(privateKey);
			final SignedJWT signedJWT = new SignedJWT(JWSHeader.parse(header), JWTClaimsSet.parse(payload));
			signedJWT.sign(signer);
			return signedJWT.serialize();
		} catch (final Exception ex) {
			log.error("RSAlgJwtAssertionService#generateAssertion: {} ",ex);
			throw new JWTException(ex.getMessage(), ex);
		}
	}

}

package oracle.cloud.security.oauth.jwt.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.cloud.security.oauth.jwt.model.JwtHeader;
import oracle.cloud.security.oauth.jwt.model.JwtPayload;

/**
 * Writes the header and the claims of a JWT assertion as the JSON objects that JWSHeader.parse
 * and JWTClaimsSet.parse read.
 */
public class JwtUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String buildJwtHeader(JwtHeader jwtHeader) throws JsonProcessingException {
		return MAPPER.writeValueAsString(jwtHeader);
	}

	public static String buildJwtPayload(JwtPayload jwtPayload) throws JsonProcessingException {
		return MAPPER.writeValueAsString(jwtPayload);
	}
}

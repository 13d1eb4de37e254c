package oracle.cloud.security.oauth.jwt.utils;

/**
 * Unchecked failure while building or signing a JWT assertion.
 */
public class JWTException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JWTException(String message, Throwable cause) {
		super(message, cause);
	}
}

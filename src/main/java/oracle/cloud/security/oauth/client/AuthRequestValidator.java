/*
 * Common contract: validate throws an AuthValidationException describing the first problem found.
 */
package oracle.cloud.security.oauth.client;

public interface AuthRequestValidator {
    public void validate(String input) throws AuthValidationException;
}

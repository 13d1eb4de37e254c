package oracle.cloud.security.oauth.client;

/**
 * Holds the token requests of one OAuth flow, by grant type.
 */
public interface OAuthSecurityProvider {

  GrantType getSupportedGrantType();

  /**
   * Returns null for a grant type the provider does not support.
   */
  GrantTypeDefinition getGrantTypeDefinition(GrantType grantType);
}

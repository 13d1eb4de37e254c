package oracle.cloud.security.oauth.client;

/**
 * Hands out the security handler that runs an OAuth flow, e.g. a new DefaultAuthSecurityHandler.
 */
public interface OAuthSecurityHandlerFactory {

  OAuthSecurityHandler getSecurityHandler();
}

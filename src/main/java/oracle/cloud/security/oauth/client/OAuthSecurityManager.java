package oracle.cloud.security.oauth.client;

import oracle.cloud.security.oauth.client.context.AuthContext;

/**
 * Gets the security provider of an auth context from the factory an adapter supplies, and hands
 * out the builders that such factories use.
 */
public class OAuthSecurityManager {
  private OAuthSecurityProviderFactory securityProviderFactory;

  public void setSecurityProviderFactory(OAuthSecurityProviderFactory securityProviderFactory) {
    this.securityProviderFactory = securityProviderFactory;
  }

  /**
   * Throws IllegalStateException when no factory is set or the factory has no provider for the
   * context's flow.
   */
  public OAuthSecurityProvider getSecurityProvider(AuthContext authContext) {
    if (securityProviderFactory == null) {
      throw new IllegalStateException("No security provider factory is set.");
    }
    OAuthSecurityProvider securityProvider = securityProviderFactory.getSecurityProvider(authContext);
    if (securityProvider == null) {
      throw new IllegalStateException("No security provider for the auth flow " +
                                      authContext.getAuthFlow().getClass().getSimpleName() + ".");
    }
    return securityProvider;
  }

  /**
   * Each getter returns a new builder, so a builder is used for one request or provider.
   */
  public static class BuilderFactory {

    public static BuilderFactory newInstance() {
      return new BuilderFactory();
    }

    public AccessToken.RequestBuilder getAccessTokenRequestBuilder() {
      return new AccessToken.RequestBuilder(new AccessTokenRequest());
    }

    public RefreshTokenRequestBuilder getRefreshTokenRequestBuilder() {
      return new RefreshTokenRequestBuilder(new RefreshTokenRequest());
    }

    public AuthTokenRequestBuilder getAuthTokenRequestBuilder() {
      return new AuthTokenRequestBuilder();
    }

    public SecurityProviderBuilder getSecurityProviderBuilder(String pluginId, String instanceId) {
      return new SecurityProviderBuilder(pluginId, instanceId);
    }
  }
}

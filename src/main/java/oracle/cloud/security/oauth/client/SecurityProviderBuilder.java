/*
 * Collects a grant type and up to three token requests through chained add calls. build then wraps
 * them in one GrantTypeDefinition and returns an anonymous provider that answers for that grant
 * type alone. The add methods only assign fields, so a later call for the same part replaces the
 * earlier one. Nothing is checked before build, so a null grant type or null requests go into the
 * definition as they are.
 */
package oracle.cloud.security.oauth.client;

import java.util.logging.Level;

import oracle.cloud.security.oauth.client.util.OAuthUtil;

/**
 * Builds the security provider of one flow: one grant type and its requests. Obtained from
 * OAuthSecurityManager.BuilderFactory.
 */
public class SecurityProviderBuilder {
  private final String pluginId;

  private final String instanceId;

  private GrantType grantType;

  private AuthTokenRequest authTokenRequest;

  private AccessTokenRequest accessTokenRequest;

  private RefreshTokenRequest refreshTokenRequest;

  public SecurityProviderBuilder(String pluginId, String instanceId) {
    this.pluginId = pluginId;
    this.instanceId = instanceId;
  }

  public SecurityProviderBuilder addGrantType(GrantType grantType) {
    this.grantType = grantType;
    return this;
  }

  public SecurityProviderBuilder addAuthTokenRequest(AuthTokenRequest authTokenRequest) {
    this.authTokenRequest = authTokenRequest;
    return this;
  }

  public SecurityProviderBuilder addAccessTokenRequest(AccessTokenRequest accessTokenRequest) {
    this.accessTokenRequest = accessTokenRequest;
    return this;
  }

  /**
   * Null means the flow has no refresh.
   */
  public SecurityProviderBuilder addRefreshTokenRequest(RefreshTokenRequest refreshTokenRequest) {
    this.refreshTokenRequest = refreshTokenRequest;
    return this;
  }

  public OAuthSecurityProvider build() {
    OAuthUtil.log(Level.FINE, "Building the " + grantType + " security provider of plugin [" + pluginId +
                  "], instance [" + instanceId + "].");
    // The definition is built once per call and holds the field values as they are at this moment,
    // so later add calls on the builder do not change a provider already built.
    final GrantTypeDefinition definition =
      new GrantTypeDefinition(grantType, authTokenRequest, accessTokenRequest, refreshTokenRequest);
    return new OAuthSecurityProvider() {
      @Override
      public GrantType getSupportedGrantType() {
        return definition.grantType;
      }

      @Override
      public GrantTypeDefinition getGrantTypeDefinition(GrantType grantType) {
        // Identity comparison is enough for enum constants. Any other grant type gets null, e.g.
        // PASSWORD asked of a CLIENT_CREDENTIALS provider.
        return definition.grantType == grantType ? definition : null;
      }
    };
  }
}

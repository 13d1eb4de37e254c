package oracle.cloud.security.oauth.client;

/**
 * The requests that make up one grant type: the auth token request (authorization grant only),
 * the access token request and the optional refresh token request. Built by
 * SecurityProviderBuilder.
 */
public class GrantTypeDefinition {
  public final GrantType grantType;

  private final AuthTokenRequest authTokenRequest;

  private final AccessTokenRequest accessTokenRequest;

  private final RefreshTokenRequest refreshTokenRequest;

  GrantTypeDefinition(GrantType grantType, AuthTokenRequest authTokenRequest,
                      AccessTokenRequest accessTokenRequest, RefreshTokenRequest refreshTokenRequest) {
    this.grantType = grantType;
    this.authTokenRequest = authTokenRequest;
    this.accessTokenRequest = accessTokenRequest;
    this.refreshTokenRequest = refreshTokenRequest;
  }

  /**
   * Null for the two-legged grants.
   */
  public AuthTokenRequest getAuthTokenRequest() {
    return authTokenRequest;
  }

  public AccessTokenRequest getAccessTokenRequest() {
    return accessTokenRequest;
  }

  /**
   * Null when no refresh is configured.
   */
  public RefreshTokenRequest getRefreshTokenRequest() {
    return refreshTokenRequest;
  }
}

package oracle.cloud.security.oauth.client;

/**
 * Regexes (or "$." JSON paths) that pick the tokens out of a token response. See
 * OAuthUtil.fetchToken. Rules that are not added keep the AuthConstants defaults.
 */
public class TokenFetchRules {
  private String accessTokenRegex = AuthConstants.DEFAULT.ACCESS_TOKEN_REGEX;

  private String refreshTokenRegex = AuthConstants.DEFAULT.REFRESH_TOKEN_REGEX;

  private String expiryRegex = AuthConstants.DEFAULT.EXPIRY_REGEX;

  private String tokenTypeRegex = AuthConstants.DEFAULT.TOKEN_TYPE_REGEX;

  private String flexRegex = AuthConstants.DEFAULT.FLEX_PARAM_REGEX;

  public TokenFetchRules addAccessTokenRegex(String accessTokenRegex) {
    this.accessTokenRegex = accessTokenRegex;
    return this;
  }

  public TokenFetchRules addRefreshTokenRegex(String refreshTokenRegex) {
    this.refreshTokenRegex = refreshTokenRegex;
    return this;
  }

  /**
   * A number here is taken as a fixed lifetime in seconds (see OAuthUtil.fetchExpiry).
   */
  public TokenFetchRules addExpiryRegex(String expiryRegex) {
    this.expiryRegex = expiryRegex;
    return this;
  }

  public TokenFetchRules addTokenTypeRegex(String tokenTypeRegex) {
    this.tokenTypeRegex = tokenTypeRegex;
    return this;
  }

  public TokenFetchRules addFlexRegex(String flexRegex) {
    this.flexRegex = flexRegex;
    return this;
  }

  public String getAccessTokenRegex() {
    return accessTokenRegex;
  }

  public String getRefreshTokenRegex() {
    return refreshTokenRegex;
  }

  public String getExpiryRegex() {
    return expiryRegex;
  }

  public String getTokenTypeRegex() {
    return tokenTypeRegex;
  }

  public String getFlexRegex() {
    return flexRegex;
  }
}

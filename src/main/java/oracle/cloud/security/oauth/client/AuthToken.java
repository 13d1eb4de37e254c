package oracle.cloud.security.oauth.client;

import javax.servlet.http.HttpServletRequest;

import oracle.cloud.security.oauth.client.util.OAuthUtil;

/**
 * The authorization code that the provider sends to the OAuth callback. It is read when the token
 * is built, from the query params, headers or JSON body of the callback request, by the auth code
 * regex of the fetch rules (see OAuthUtil.fetchAuthCode).
 */
public class AuthToken {
  private final String authCodeRegex;

  private final String authCode;

  public AuthToken(HttpServletRequest request, AuthTokenRequest.FetchRules rules) {
    this.authCodeRegex = rules.getAuthCodeRegex();
    this.authCode = OAuthUtil.fetchAuthCode(request, authCodeRegex);
  }

  /**
   * The code found, or "" when nothing matched.
   */
  public String getAuthCode() {
    return authCode;
  }

  public String getAuthCodeRegex() {
    return authCodeRegex;
  }
}

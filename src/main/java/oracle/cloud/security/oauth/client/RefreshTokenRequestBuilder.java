/*
 * Builds the refresh-token request for an auth flow. parse reads the flow's refresh cURL text and
 * returns null when it is absent or "NA". Otherwise it hands the text to the inherited doParse and
 * casts the result to RefreshTokenRequest.
 */
package oracle.cloud.security.oauth.client;

import java.util.logging.Level;

import oracle.cloud.security.oauth.client.context.AuthContext;
import oracle.cloud.security.oauth.client.util.OAuthUtil;

public class RefreshTokenRequestBuilder extends oracle.cloud.security.oauth.client.TokenRequestBuilder {
  private RefreshTokenRequest refreshTokenRequest;

  public RefreshTokenRequestBuilder(RefreshTokenRequest tokenRequest) {
    super(tokenRequest);
  }

  public RefreshTokenRequest parse(AuthContext authContext) throws Exception {
    // The cast assumes the context's flow is an advanced flow; any other flow type fails here with
    // ClassCastException before anything is logged.
    AuthContext.AbstractAdvancedAuthFlow authFlow =
      (AuthContext.AbstractAdvancedAuthFlow) authContext.getAuthFlow();
    String refreshTokenCurl = authFlow.getRefreshTokenRequestCurl();
    if(OAuthUtil.isNull(refreshTokenCurl) || "NA".equals(refreshTokenCurl)) {
      OAuthUtil.log(Level.FINE, "RefreshToken request is NOT set.");
      return null;
    }

    try {
      return (RefreshTokenRequest) super.doParse(refreshTokenCurl);
    } catch (Exception e) {
      // the cURL may carry client credentials, so it is not logged
      OAuthUtil.log(Level.SEVERE, "Error while building RefreshTokenRequest.");
      OAuthUtil.log(Level.SEVERE, "RefreshTokenRequstBuilderError : " + e.getMessage());
      throw e;
    }
  }
}

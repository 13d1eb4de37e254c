package oracle.cloud.security.oauth.client;

import java.util.Iterator;
import java.util.logging.Level;

import javax.ws.rs.core.MediaType;

import oracle.cloud.connectivity.NVPair;
import oracle.cloud.connectivity.l10n.ConnectivityResourceBundle;
import oracle.cloud.security.oauth.client.util.OAuthUtil;

/**
 * Fills one token request, either call by call or by parsing its cURL form
 * <code>-X POST -H 'Name: value' -d 'data' 'https://host/token?a=b'</code>. Every call works on
 * the request given to the constructor, so a builder builds a single request.
 */
public class TokenRequestBuilder {
  private final TokenRequest tokenRequest;

  public TokenRequestBuilder(TokenRequest tokenRequest) {
    this.tokenRequest = tokenRequest;
  }

  public TokenRequestBuilder addMethod(MethodType method) {
    tokenRequest.setMethod(method);
    return this;
  }

  public TokenRequestBuilder addTokenUri(String tokenUri) {
    tokenRequest.setTokenUri(tokenUri);
    return this;
  }

  /**
   * A null media type leaves the request without one.
   */
  public TokenRequestBuilder addMediaType(String mediaType) {
    if (mediaType != null) {
      tokenRequest.setMediaType(MediaType.valueOf(mediaType));
    }
    return this;
  }

  public TokenRequestBuilder addBody(String body) {
    tokenRequest.setData(body);
    return this;
  }

  public TokenRequestBuilder addHeader(String name, String value) {
    tokenRequest.setHeader(name, value);
    return this;
  }

  /**
   * Returns the request as the type the caller assigns it to, e.g. AccessTokenRequest.
   */
  @SuppressWarnings("unchecked")
  public <T extends TokenRequest> T build() {
    return (T) tokenRequest;
  }

  /**
   * Parses the cURL form of a token request. -X/--request gives the method, each -H/--header a
   * header, -d/--data the body, and the token that is no option the URI, whose query params are
   * kept apart. A ${redirect_uri} placeholder is then replaced by the callback URL.
   */
  protected TokenRequest doParse(String curl) throws Exception {
    Iterator<String> tokens = OAuthUtil.getCurlTokens(curl);
    while (tokens.hasNext()) {
      String token = tokens.next();
      if ("-X".equals(token) || "--request".equals(token)) {
        tokenRequest.setMethod(MethodType.valueOf(tokens.next()));
      } else if ("-H".equals(token) || "--header".equals(token)) {
        NVPair header = OAuthUtil.getHeaderAsNVPair(tokens.next());
        tokenRequest.setHeader(header.getName().trim(), header.getStringValue().trim());
      } else if ("-d".equals(token) || "--data".equals(token)) {
        tokenRequest.setData(tokens.next());
      } else if (token.startsWith("-")) {
        throw new IllegalArgumentException(ConnectivityResourceBundle.getString(ConnectivityResourceBundle.ERR_INVALID_CURL_OPTION,
                                                                                token));
      } else {
        int queryStart = token.indexOf('?');
        if (queryStart != -1) {
          for (NVPair param : OAuthUtil.getQueryParamsAsList(token.substring(queryStart + 1))) {
            tokenRequest.setQueryParam(param.getName(), param.getStringValue());
          }
          token = token.substring(0, queryStart);
        }
        tokenRequest.setTokenUri(token);
      }
    }
    OAuthUtil.log(Level.FINE, "Token request parsed: " + tokenRequest.getMethod() + " " + tokenRequest.getTokenUri());
    tokenRequest.replaceRedirectURI();
    return tokenRequest;
  }
}

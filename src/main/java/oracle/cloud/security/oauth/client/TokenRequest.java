/*
 * Holds one HTTP token request (target URI, method, headers, query params, body and media type,
 * plus optional fetch rules) and leaves validation to subclasses. Its main work is placeholder
 * substitution. replaceInterimToken swaps literal markers such as ${access_token} for real values
 * across query values, body and headers. replaceRegEx sets one param or header chosen by a name
 * pattern, and replaceRedirectURI fills ${redirect_uri} only when it is present. All three edit
 * the same fields in place, so later getters return the substituted values.
 */
package oracle.cloud.security.oauth.client;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import oracle.cloud.connectivity.l10n.ConnectivityResourceBundle;
import oracle.cloud.security.oauth.client.util.OAuthUtil;

public abstract class TokenRequest {
  private String tokenUri;

  private TokenFetchRules fetchRules;

  private MethodType method;

  /**
   * Headers and query params are LinkedHashMaps, so iteration, and so the order of substitution
   * below, follows insertion order; each name holds one value, and setting it again overwrites it.
   */
  private Map<String, String> headers = new LinkedHashMap<String, String>();

  private Map<String, String> queryParams = new LinkedHashMap<String, String>();

  private String data;

  private MediaType mediaType;

  public MediaType getMediaType() {
    return mediaType;
  }

  public void setMediaType(MediaType mediaType) {
    this.mediaType = mediaType;

  }

  public MethodType getMethod() {
    return method;
  }

  public void setMethod(MethodType method) {
    this.method = method;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public void setHeader(String key, String value) {
    this.headers.put(key, value);
  }

  public Map<String, String> getQueryParams() {
    return queryParams;
  }

  /**
   * Wraps each single query value in a one-element list to fit the JAX-RS multivalued form; an
   * empty map gives an empty result.
   */
  public MultivaluedMap<String, String> getHttpQueryParams() {
    MultivaluedMap<String, String> queryParameters = new MultivaluedHashMap();
    List<String> item = null;
    for (String key : this.queryParams.keySet()) {
      item = new ArrayList();
      item.add(this.queryParams.get(key));
      queryParameters.put(key, item);
    }

    return queryParameters;
  }

  public void setQueryParam(String name, String value) {
    queryParams.put(name, value);
  }

  public String getData() {
    return data;
  }

  /**
   * A null charset falls back to UTF-8; a null body makes this throw NullPointerException.
   */
  public byte[] getDataAsBytes(String charsetName) throws UnsupportedEncodingException {
    if(charsetName == null) {
      charsetName = StandardCharsets.UTF_8.name();
    }

    return data.getBytes(charsetName);
  }

  public void setData(String data) {
    this.data = data;
  }

  public abstract void validate() throws Exception;

  public String getTokenUri() {
    return tokenUri;
  }

  /**
   * When the value opens with a single quote, the first and last characters are stripped, so 'u'
   * becomes u; it must then parse as a URL, or IllegalArgumentException is thrown and the field
   * keeps its old value.
   */
  public void setTokenUri(String tokenUri) {
    try {
      // remove enclosing quotes at the start and end
      if(tokenUri.startsWith("'")) {
        tokenUri = tokenUri.substring(1, tokenUri.length() - 1);
      }

      OAuthUtil.log(Level.FINE, ">>>> " + tokenUri);
      new URL(tokenUri);
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(ConnectivityResourceBundle.getString("oauth.malformed.url"),
                                         e);
    }

    this.tokenUri = tokenUri;
  }

  /**
   * Each call replaces any earlier rules with a fresh, empty TokenFetchRules.
   */
  public TokenFetchRules addFetchRules() {
    this.fetchRules = new TokenFetchRules();

    return fetchRules;
  }

  public TokenFetchRules getFetchRules() {
    return this.fetchRules;
  }

  /**
   * Changes only one spot, checked in order: the first query param whose whole name matches regEx,
   * else every literal interimToken in the body, else the first header whose name matches. It
   * returns after the first change and changes nothing if none match.
   */
  protected void replaceRegEx(String regEx, String value, String interimToken) throws Exception {

    Pattern pRegEx = Pattern.compile(regEx);
    Matcher matcher;

    Map<String, String> queryParams = this.getQueryParams();
    for (String key : queryParams.keySet()) {

      if((matcher = pRegEx.matcher(key)).matches()) {
        queryParams.put(key, value);
        return;
      }
    }

    // check in data
    String data = this.getData();
    if(!OAuthUtil.isNull(data)) {
      Pattern dp = Pattern.compile(Pattern.quote(interimToken));

      matcher = dp.matcher(data);
      if(matcher.find()) {
        this.setData(matcher.replaceAll(Matcher.quoteReplacement(value)));
        return;
      }

    }

    Map<String, String> headers = this.getHeaders();
    for (String key : headers.keySet()) {

      if((matcher = pRegEx.matcher(key)).matches()) {
        headers.put(key, value);
        return;
      }
    }
  }

  /**
   * Replaces every literal occurrence of interimToken in query values, then the body, then header
   * values. Quoting the pattern keeps $ and braces literal, and quoteReplacement stops $ or
   * backslashes in value from being read as group references.
   */
  public void replaceInterimToken(String interimToken, String value) throws Exception {
    // escaping all meta characters in interim token string. otherwise matches
    // the loosely formations.
    if(interimToken == null) {
      throw new Exception("No interim token provided");
    }

    // a missing value cannot be substituted
    if(value == null) {
      // A known marker names its token in the message, so ${auth_code} gives "Auth Code is not
      // available"; an unknown marker yields the message with no name in front.
      String tokenType = "";
      if(interimToken.equals("${access_token}"))
        tokenType = "Access Token";

      if(interimToken.equals("${auth_code}"))
        tokenType = "Auth Code";

      if(interimToken.equals("${refresh_token}"))
        tokenType = "Refresh Token";

      if(interimToken.equals("${api-key}"))
        tokenType = "API Key";

      if(interimToken.equals("${token_type}"))
        tokenType = "Token Type";

      if(interimToken.equals("${state}"))
        tokenType = "State";

      if(interimToken.equals("${redirect_uri}"))
        tokenType = "Redirect URI";

      throw new Exception(tokenType + " is not available");
    }

    Pattern interimTokenPattern = Pattern.compile(Pattern.quote(interimToken));
    Matcher matcher;
    String keyVal = null;

    // replace interim '${access_token}' with actual access token value, in
    // query params
    Map<String, String> queryParams = this.getQueryParams();
    for (String key : queryParams.keySet()) {
      keyVal = queryParams.get(key);

      if((matcher = interimTokenPattern.matcher(keyVal)).find()) {
        // Putting a key that already exists is not a structural change, so iterating over keySet
        // goes on without ConcurrentModificationException.
        this.setQueryParam(key, matcher.replaceAll(Matcher.quoteReplacement(value)));
      }
    }

    // replace interim '${access_token}' in data
    String data = this.getData();
    if(!OAuthUtil.isNull(data)) {
      matcher = interimTokenPattern.matcher(data);
      if(matcher.find()) {
        this.setData(matcher.replaceAll(Matcher.quoteReplacement(value)));
      }
    }

    // place interim '${access_token}' with actual access_token value, in
    // headers
    Map<String, String> headers = this.getHeaders();
    for (String key : headers.keySet()) {
      keyVal = headers.get(key);

      if((matcher = interimTokenPattern.matcher(keyVal)).find()) {
        this.setHeader(key, matcher.replaceAll(Matcher.quoteReplacement(value)));
      }
    }
  }

  protected void replaceRedirectURI() throws Exception {
    // Query params and headers trigger only when a whole value equals ${redirect_uri}, but the
    // body triggers on a substring. A header of "x ${redirect_uri}" alone is not detected, yet
    // once any check triggers, every occurrence in all three places is replaced.
    boolean replaceRedirectURI = false;
    if(this.queryParams != null && this.queryParams.containsValue("${redirect_uri}")) {
      replaceRedirectURI = true;
    } else if(!OAuthUtil.isNull(this.data) && this.data.contains("${redirect_uri}")) {
      replaceRedirectURI = true;
    } else if(this.headers != null && this.headers.containsValue("${redirect_uri}")) {
      replaceRedirectURI = true;
    }

    if(replaceRedirectURI) {
      // If this returns null, replaceInterimToken throws "Redirect URI is not available".
      String redirectURI = OAuthUtil.getRedirectUri();
      this.replaceInterimToken("${redirect_uri}", redirectURI);
    }
  }

}

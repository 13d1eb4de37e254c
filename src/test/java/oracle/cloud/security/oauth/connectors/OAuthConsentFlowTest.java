package oracle.cloud.security.oauth.connectors;

import static oracle.cloud.security.oauth.ProviderStandIn.enc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import oracle.cloud.connectivity.TestServer;
import oracle.cloud.connectivity.services.ServiceUtils;
import oracle.cloud.security.oauth.ProviderStandIn;
import oracle.cloud.security.oauth.SecurityManager;
import oracle.cloud.security.oauth.client.context.AuthContextManager;
import oracle.cloud.security.oauth.client.template.DynamicLookup;
import oracle.cloud.security.oauth.client.util.OAuthUtil;
import oracle.tip.adapter.api.CredentialStoreFrameworkWrapper;

import org.junit.Test;

/**
 * Job 13: the consent flows through the web application, against a provider stand-in on localhost.
 */
public class OAuthConsentFlowTest {

  /**
   * The query (former) flow: POST initoauth query=<URL> whose client_secret "*****" stands for the
   * stored one -> 302 to the provider -> callback with code and state (same session) -> token request
   * -> tokens in the credential store under the SHA-256 key of the instance id -> PNG.
   */
  @Test
  public void queryFlowStoresTheTokens() throws Exception {
    String providerURL = ProviderStandIn.url();
    CredentialStoreFrameworkWrapper csf = SecurityManager.getInstance().getCsfWrapper();
    csf.storeCSFCredentials("oracle.cloud.adapter", ServiceUtils.hashKey("QUERY_FLOW"),
                            Collections.singletonMap("authorized_client_secret", "csecret"), false);
    String query = TestServer.start() + "/?plugin_id=testapp&client_id=cid&client_secret=*****&scope=read" +
      "&INSTANCE_ID=QUERY_FLOW&auth_code_url=" + enc(providerURL + "/authorize") + "&access_token_url=" +
      enc(providerURL + "/token");
    consent(post("query=" + enc(query)));
    Map<String, String> stored = csf.getCSFCredentials("oracle.cloud.adapter", ServiceUtils.hashKey("QUERY_FLOW"));
    assertEquals("AT-C-cid", stored.get("access_token"));
    assertEquals("RT-C-cid", stored.get("refresh_token"));
    assertEquals("csecret", stored.get("authorized_client_secret"));
    // the stored client is the one a later refresh of these tokens sends
    assertEquals("AT-RT-C-cid", OAuthUtil.getAccessTokenForRefresh(providerURL + "/token", stored).get("access_token"));
  }

  /**
   * The generic flow: POST json (CUSTOM_THREE_LEGGED with cURL-form requests) -> AuthContextManager,
   * the plug-in's provider and DefaultAuthSecurityHandler -> provider -> callback -> token request
   * (its ${redirect_uri} filled in) -> the context with its token in the store.
   */
  @Test
  public void genericFlowStoresTheToken() throws Exception {
    String providerURL = ProviderStandIn.url();
    Map<String, String> json = json("CUSTOM_THREE_LEGGED", "GENERIC_FLOW");
    json.put("authRequest", providerURL + "/authorize?client_id=gen-client&redirect_uri=${redirect_uri}&state=${state}");
    json.put("accessTokenRequest", "-X POST -d 'grant_type=authorization_code&code=${auth_code}&client_id=gen-client" +
             "&redirect_uri=${redirect_uri}' '" + providerURL + "/token'");
    consent(postJson(json));
    assertEquals("AT-C-gen-client", storedToken("GENERIC_FLOW"));
  }

  /**
   * The template flow: POST json (TEMPLATE_BASED) -> the template of the provider's authorize URL
   * (registered as a dynamic endpoint, the stand-in's port is free) filled with the client -> as the
   * generic flow, plus the template's refresh.
   */
  @Test
  public void templateFlowStoresTheToken() throws Exception {
    String providerURL = ProviderStandIn.url();
    DynamicLookup.PATTERNS.add(Pattern.compile("http://localhost:[0-9]+/authorize"));
    Map<String, String> json = json("TEMPLATE_BASED", "TEMPLATE_FLOW");
    json.put("client_id", "tpl-client");
    json.put("client_secret", "secret");
    json.put("scope", "read");
    json.put("auth_code_url", providerURL + "/authorize");
    json.put("authorizationUri", providerURL + "/authorize");
    json.put("oauth.access.token.uri", providerURL + "/token");
    consent(postJson(json));
    assertEquals("AT-RT-C-tpl-client", storedToken("TEMPLATE_FLOW"));
  }

  /**
   * Without client credentials the query flow asks for them; a plug-in without a security provider:
   * 500; a consent the user denied (callback without a code): a failure page, no token stored.
   */
  @Test
  public void incompleteOrDeniedConsentStoresNoToken() throws Exception {
    HttpURLConnection form = open(TestServer.start() + "/icsapis/agent/oauth/initoauth?plugin_id=testapp&client_id=cid" +
                                  "&INSTANCE_ID=NO_SECRET&auth_code_url=" + enc(ProviderStandIn.url() + "/authorize"), null);
    assertEquals(200, form.getResponseCode());
    assertTrue(new String(form.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("action=\"initoauth\""));

    Map<String, String> json = json("CUSTOM_THREE_LEGGED", "NO_PROVIDER");
    json.put("plugin_id", "nosuchplugin");
    json.put("authRequest", ProviderStandIn.url() + "/authorize?state=${state}");
    assertEquals(500, postJson(json).getResponseCode());
    assertNull(AuthContextManager.getDefaultAuthContextManager().lookupAuthContext(ServiceUtils.hashKey("NO_PROVIDER")));

    json = json("CUSTOM_THREE_LEGGED", "DENIED_FLOW");
    json.put("authRequest", ProviderStandIn.url() + "/authorize?client_id=gen-client&state=${state}");
    json.put("accessTokenRequest", "-X POST -d 'grant_type=authorization_code&code=${auth_code}&client_id=gen-client' '" +
             ProviderStandIn.url() + "/token'");
    HttpURLConnection init = postJson(json);
    String location = init.getHeaderField("Location");
    HttpURLConnection denied = open(TestServer.start() + "/icsapis/agent/oauth/callback?error=access_denied&" +
                                    location.substring(location.indexOf("state=")),
                                    init.getHeaderField("Set-Cookie").split(";")[0]);
    assertTrue(new String(denied.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Authorization Failed"));
    assertNull(AuthContextManager.getDefaultAuthContextManager().lookupAuthContext(ServiceUtils.hashKey("DENIED_FLOW"))
      .getAuthFlow().getAccessToken());
  }

  /** As a browser: the init answer -> the provider -> the callback in the same session -> the PNG. */
  private static void consent(HttpURLConnection init) throws Exception {
    assertEquals(302, init.getResponseCode());
    String cookie = init.getHeaderField("Set-Cookie").split(";")[0];
    HttpURLConnection provider = open(init.getHeaderField("Location"), null);
    assertEquals(302, provider.getResponseCode());
    HttpURLConnection callback = open(provider.getHeaderField("Location"), cookie);
    assertEquals(200, callback.getResponseCode());
    assertEquals("image/png", callback.getContentType());
  }

  private static Map<String, String> json(String securityPolicy, String instanceId) {
    Map<String, String> json = new HashMap<String, String>();
    json.put("SecurityPolicy", securityPolicy);
    json.put("plugin_id", "testadapter");
    json.put("instance_id", instanceId);
    return json;
  }

  /** POST initoauth with the form field json (the UI encodes the JSON twice). */
  private static HttpURLConnection postJson(Map<String, String> json) throws Exception {
    return post("json=" + enc(enc(new ObjectMapper().writeValueAsString(json))));
  }

  private static HttpURLConnection post(String form) throws Exception {
    HttpURLConnection con = open(TestServer.start() + "/icsapis/agent/oauth/initoauth", null);
    con.setDoOutput(true);
    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = con.getOutputStream()) {
      out.write(form.getBytes(StandardCharsets.UTF_8));
    }
    return con;
  }

  private static String storedToken(String instanceId) throws Exception {
    return AuthContextManager.getDefaultAuthContextManager().lookupAuthContext(ServiceUtils.hashKey(instanceId))
      .getAuthFlow().getAccessToken().getAccessToken();
  }

  static HttpURLConnection open(String url, String cookie) throws IOException {
    HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
    con.setInstanceFollowRedirects(false);
    if (cookie != null) {
      con.setRequestProperty("Cookie", cookie);
    }
    return con;
  }
}

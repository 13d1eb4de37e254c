package oracle.cloud.security.oauth.connectors;

import static oracle.cloud.security.oauth.ProviderStandIn.enc;
import static oracle.cloud.security.oauth.client.OAuthClientLibraryTest.storedToken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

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
 * The consent flows through the web application, against a provider stand-in on localhost.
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
   * The query flow without a plug-in id, its token request sent as GET (HTTP_METHOD=GET) or POST: a
   * form-encoded answer with the access token last is read; a client id with a reserved character
   * reaches the provider as given. A token answer without a token (an empty code): a failure page.
   */
  @Test
  public void queryFlowReadsFormAnswersAndReportsUnstoredTokens() throws Exception {
    CredentialStoreFrameworkWrapper csf = SecurityManager.getInstance().getCsfWrapper();
    String[][] flows = { { "FORM_GET", "form-get", "GET" }, { "FORM_POST", "form-post", "POST" }, { "PLUS_GET", "cid+1", "GET" } };
    for (String[] flow : flows) {
      consent(post("query=" + enc(enc(query(flow[1], flow[2]) + "&INSTANCE_ID=" + flow[0]))));
      assertEquals("AT-C-" + flow[1], csf.getCSFCredentials("oracle.cloud.adapter", ServiceUtils.hashKey(flow[0])).get("access_token"));
    }
    TestServer.Reply init = post("query=" + enc(enc(query("cid", "GET") + "&INSTANCE_ID=NO_CODE")));
    TestServer.Reply failed = TestServer.call("GET", "/icsapis/agent/oauth/callback?code=", null, null,
                                              "Cookie", init.connection.getHeaderField("Set-Cookie").split(";")[0]);
    assertTrue(failed.text().contains("Authorization Failed"));
    assertNull(csf.getCSFCredentials("oracle.cloud.adapter", ServiceUtils.hashKey("NO_CODE")).get("access_token"));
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
    assertEquals("AT-C-gen-client", storedToken("GENERIC_FLOW").getAccessToken());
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
    assertEquals("AT-RT-C-tpl-client", storedToken("TEMPLATE_FLOW").getAccessToken());
  }

  /**
   * Without client credentials the query flow asks for them; a plug-in without a security provider:
   * 500; a consent the user denied (callback without a code): a failure page, no token stored.
   */
  @Test
  public void incompleteOrDeniedConsentStoresNoToken() throws Exception {
    TestServer.Reply form = TestServer.get("/icsapis/agent/oauth/initoauth?plugin_id=testapp&client_id=cid" +
                                           "&INSTANCE_ID=NO_SECRET&auth_code_url=" + enc(ProviderStandIn.url() + "/authorize"));
    assertEquals(200, form.status);
    assertTrue(form.text().contains("action=\"initoauth\""));

    Map<String, String> json = json("CUSTOM_THREE_LEGGED", "NO_PROVIDER");
    json.put("plugin_id", "nosuchplugin");
    json.put("authRequest", ProviderStandIn.url() + "/authorize?state=${state}");
    assertEquals(500, postJson(json).status);
    assertNull(AuthContextManager.getDefaultAuthContextManager().lookupAuthContext(ServiceUtils.hashKey("NO_PROVIDER")));

    json = json("CUSTOM_THREE_LEGGED", "DENIED_FLOW");
    json.put("authRequest", ProviderStandIn.url() + "/authorize?client_id=gen-client&state=${state}");
    json.put("accessTokenRequest", "-X POST -d 'grant_type=authorization_code&code=${auth_code}&client_id=gen-client' '" +
             ProviderStandIn.url() + "/token'");
    TestServer.Reply init = postJson(json);
    String location = init.connection.getHeaderField("Location");
    TestServer.Reply denied = TestServer.call("GET", "/icsapis/agent/oauth/callback?error=access_denied&" +
                                              location.substring(location.indexOf("state=")), null, null,
                                              "Cookie", init.connection.getHeaderField("Set-Cookie").split(";")[0]);
    assertEquals(200, denied.status);
    assertTrue(denied.text().contains("Authorization Failed"));
    assertNull(storedToken("DENIED_FLOW"));
  }

  /** Sessions created and destroyed on several threads at once leave the count of active sessions as it was. */
  @Test
  public void concurrentSessionsKeepTheActiveCount() throws Exception {
    ServletContext context = (ServletContext)Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] { ServletContext.class }, (proxy, method, args) -> null);
    HttpSessionEvent event = new HttpSessionEvent((HttpSession)Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] { HttpSession.class }, (proxy, method, args) -> "getServletContext".equals(method.getName()) ? context : "id"));
    OAuthSessionListener listener = new OAuthSessionListener();
    listener._soaLogger = Logger.getAnonymousLogger();
    listener._soaLogger.setLevel(Level.OFF);
    int before = OAuthSessionListener.getTotalActiveSession();
    Thread[] threads = new Thread[8];
    for (int t = 0; t < threads.length; t++) {
      threads[t] = new Thread(() -> {
        for (int i = 0; i < 20000; i++) {
          listener.sessionCreated(event);
          listener.sessionDestroyed(event);
        }
      });
      threads[t].start();
    }
    for (Thread thread : threads) {
      thread.join();
    }
    assertEquals(before, OAuthSessionListener.getTotalActiveSession());
  }

  /** As a browser: the init answer -> the provider -> the callback in the same session -> the PNG. */
  private static void consent(TestServer.Reply init) throws Exception {
    assertEquals(302, init.status);
    String cookie = init.connection.getHeaderField("Set-Cookie").split(";")[0];
    HttpURLConnection provider = open(init.connection.getHeaderField("Location"), null);
    assertEquals(302, provider.getResponseCode());
    HttpURLConnection callback = open(provider.getHeaderField("Location"), cookie);
    assertEquals(200, callback.getResponseCode());
    assertEquals("image/png", callback.getContentType());
  }

  /** The URL of a query flow without plug-in and instance id (the UI encodes it twice, as the json). */
  private static String query(String clientId, String httpMethod) throws Exception {
    return TestServer.start() + "/?client_id=" + enc(clientId) + "&client_secret=s&scope=read&HTTP_METHOD=" + httpMethod +
      "&auth_code_url=" + enc(ProviderStandIn.url() + "/authorize") + "&access_token_url=" + enc(ProviderStandIn.url() + "/token");
  }

  private static Map<String, String> json(String securityPolicy, String instanceId) {
    Map<String, String> json = new HashMap<String, String>();
    json.put("SecurityPolicy", securityPolicy);
    json.put("plugin_id", "testadapter");
    json.put("instance_id", instanceId);
    return json;
  }

  /** POST initoauth with the form field json (the UI encodes the JSON twice). */
  private static TestServer.Reply postJson(Map<String, String> json) throws Exception {
    return post("json=" + enc(enc(new ObjectMapper().writeValueAsString(json))));
  }

  private static TestServer.Reply post(String form) throws Exception {
    return TestServer.call("POST", "/icsapis/agent/oauth/initoauth", "application/x-www-form-urlencoded",
                           form.getBytes(StandardCharsets.UTF_8));
  }

  /** A browser's hop: the URL without following its redirect, in the session of the cookie. */
  private static HttpURLConnection open(String url, String cookie) throws IOException {
    HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
    con.setInstanceFollowRedirects(false);
    if (cookie != null) {
      con.setRequestProperty("Cookie", cookie);
    }
    return con;
  }
}

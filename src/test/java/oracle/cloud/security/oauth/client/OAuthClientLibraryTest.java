/*
 * Exercises the OAuth client library directly, with ProviderStandIn answering token requests on a
 * free localhost port. Its /token returns AT- and RT- plus the grant's subject. So
 * AT-RT-curl-client shows that the first refresh token, RT-curl-client, was used at once for a
 * refresh. Two-legged flows start through OAuthUtil with a securityPolicy and an instance_id, and
 * their tokens are read back through the default auth context manager under the hashed instance
 * id. The other tests call single pieces: refresh and merge, JWT signing, Basic credentials, the
 * cURL-form validators and parser, token serialization, and templates. Tests that need the
 * registered adapter start TestServer first.
 */
package oracle.cloud.security.oauth.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jwt.SignedJWT;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import oracle.cloud.connectivity.TestServer;
import oracle.cloud.connectivity.services.ServiceUtils;
import oracle.cloud.security.oauth.ProviderStandIn;
import oracle.cloud.security.oauth.SecurityManager;
import oracle.cloud.security.oauth.client.context.AuthContextManager;
import oracle.cloud.security.oauth.client.template.DynamicLookup;
import oracle.cloud.security.oauth.client.template.LocalTemplatesRepo;
import oracle.cloud.security.oauth.client.template.OAuthTemplateBuilder;
import oracle.cloud.security.oauth.client.template.OAuthTemplateMarshaller;
import oracle.cloud.security.oauth.client.template.binding.AuthTemplate;
import oracle.cloud.security.oauth.client.template.binding.NVType;
import oracle.cloud.security.oauth.client.template.binding.ObjectFactory;
import oracle.cloud.security.oauth.client.template.generic.ExecuteResult;
import oracle.cloud.security.oauth.client.template.generic.ExecutionContext;
import oracle.cloud.security.oauth.client.template.generic.Message;
import oracle.cloud.security.oauth.client.template.generic.RequestMessage;
import oracle.cloud.security.oauth.client.template.generic.Resolver;
import oracle.cloud.security.oauth.client.template.generic.Step;
import oracle.cloud.security.oauth.client.template.generic.Template;
import oracle.cloud.security.oauth.client.util.OAuthUtil;
import oracle.cloud.security.oauth.client.util.SecurityPolicyConvertor;
import oracle.cloud.security.oauth.connectors.BasicAuthenticationManager;
import oracle.cloud.security.oauth.jwt.JwtTokenManager;
import oracle.cloud.security.oauth.jwt.model.JwtHeader;
import oracle.cloud.security.oauth.jwt.model.JwtPayload;
import oracle.cloud.security.oauth.jwt.utils.JWTException;
import oracle.tip.adapter.api.CredentialStoreFrameworkWrapper;

import org.junit.Test;

/**
 * The OAuth client library, called directly as adapter plug-ins call it, against a provider
 * stand-in on localhost.
 */
public class OAuthClientLibraryTest {

  /**
   * Two-legged tokens as a plug-in asks for them: client credentials (Basic header), a cURL-form
   * request with its immediate refresh, and a template (looked up by the provider's token URI,
   * registered as a dynamic endpoint); each token is kept in the store under the instance's key.
   */
  @Test
  public void twoLeggedTokensAreRequestedAndStored() throws Exception {
    TestServer.start(); // the running program has registered the test plug-in "testadapter"
    String tokenURL = ProviderStandIn.url() + "/token";
    Properties cc = props("OAUTH_CLIENT_CREDENTIALS", "TWO_LEGGED_CC");
    cc.setProperty("oauth.client.id", "cc-client");
    cc.setProperty("oauth.client.secret", "secret");
    cc.setProperty("oauth.access.token.uri", tokenURL);
    cc.setProperty("oauth.request.content.type", "application/x-www-form-urlencoded");
    assertEquals("AT-cc-client", OAuthUtil.getTwoLeggedOAuthAccessToken(cc, "testadapter").getAccessToken());
    // The same token must be found in the auth context store under this instance id, which shows
    // the call stored it.
    assertEquals("AT-cc-client", storedToken("TWO_LEGGED_CC").getAccessToken());

    Properties curl = props("CUSTOM_TWO_LEGGED", "TWO_LEGGED_CURL");
    curl.setProperty("accessTokenRequest", "-X POST -H 'Content-Type: application/x-www-form-urlencoded'" +
                     " -d 'grant_type=client_credentials&client_id=curl-client' '" + tokenURL + "'");
    curl.setProperty("refreshTokenRequest", "-X POST -d 'grant_type=refresh_token&refresh_token=${refresh_token}" +
                     "&client_id=curl-client' '" + tokenURL + "'");
    assertEquals("AT-RT-curl-client", OAuthUtil.getTwoLeggedOAuthAccessToken(curl, "testadapter").getAccessToken());
    AccessToken stored = storedToken("TWO_LEGGED_CURL");
    assertEquals("AT-RT-curl-client", stored.getAccessToken());
    // The stored refresh token is the one from the refresh answer, not the first one.
    assertEquals("RT-RT-curl-client", stored.getRefreshToken());

    DynamicLookup.PATTERNS.add(Pattern.compile("http://localhost:[0-9]+/token"));
    Properties template = props("TEMPLATE_BASED", "TWO_LEGGED_TEMPLATE");
    template.setProperty("oauth.client.id", "tpl-client");
    template.setProperty("oauth.client.secret", "secret");
    template.setProperty("oauth.access.token.uri", tokenURL);
    // AT-RT-tpl-client shows that the template flow also refreshed right after getting its first
    // token.
    assertEquals("AT-RT-tpl-client", OAuthUtil.getTwoLeggedOAuthAccessToken(template, "testadapter").getAccessToken());
    assertEquals("AT-RT-tpl-client", storedToken("TWO_LEGGED_TEMPLATE").getAccessToken());
  }

  /** Refresh with stored client credentials (Basic header), merge into the store; no client: refused. */
  @Test
  public void refreshesAndMergesTheTokenIntoTheStore() throws Exception {
    String tokenURL = ProviderStandIn.url() + "/token";
    Map<String, String> creds = new HashMap<String, String>();
    creds.put("refresh_token", "RT-1");
    creds.put("clientAuthentication", "client_credentials_as_header");
    creds.put("oauth.client.id", "cid");
    creds.put("oauth.client.secret", "csecret");
    Map<String, String> token = OAuthUtil.getAccessTokenForRefresh(tokenURL, creds);
    assertEquals("AT-RT-1", token.get("access_token"));

    CredentialStoreFrameworkWrapper csf = SecurityManager.getInstance().getCsfWrapper();
    // The credentials are stored under the key before saving. The merge keeps the existing
    // entries, so oauth.client.id is still cid, and adds the new access token.
    csf.storeCSFCredentials("oracle.cloud.adapter", "refresh-key", creds, false);
    OAuthUtil.saveAccessTokenForRefresh(token, "refresh-key");
    Map<String, String> stored = csf.getCSFCredentials("oracle.cloud.adapter", "refresh-key");
    assertEquals("AT-RT-1", stored.get("access_token"));
    assertEquals("cid", stored.get("oauth.client.id"));

    creds.remove("clientAuthentication");
    creds.remove("oauth.client.id");
    try {
      OAuthUtil.getAccessTokenForRefresh(tokenURL, creds);
      fail("a refresh without a client must be refused");
    } catch (Exception expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("invalid_client"));
    }
  }

  /** A JWT assertion is signed with the given RSA or EC key; an unsupported algorithm is refused. */
  @Test
  public void signsJwtAssertions() throws Exception {
    JwtPayload payload = new JwtPayload();
    payload.setIssuer("cid");
    payload.setAudience("http://localhost/token");
    // The expiry is in seconds since the epoch, five minutes ahead.
    payload.setExpirationTime(System.currentTimeMillis() / 1000 + 300);
    JwtHeader header = new JwtHeader();
    header.setAlgorithm("RS256");
    KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
    rsa.initialize(2048);
    KeyPair rsaKeys = rsa.generateKeyPair();
    // Nimbus parses the assertion and checks it against the matching public key, so the RS256
    // signature must have been made with the 2048-bit private key.
    SignedJWT jwt = SignedJWT.parse(new JwtTokenManager().getJWTAssertionToken(header, payload, rsaKeys.getPrivate()));
    assertTrue(jwt.verify(new RSASSAVerifier((RSAPublicKey)rsaKeys.getPublic())));
    assertEquals("cid", jwt.getJWTClaimsSet().getIssuer());

    // The same payload is signed again after the header is switched to ES256, this time with a
    // 256-bit EC key.
    header.setAlgorithm("ES256");
    KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
    ec.initialize(256);
    KeyPair ecKeys = ec.generateKeyPair();
    jwt = SignedJWT.parse(new JwtTokenManager().getJWTAssertionToken(header, payload, ecKeys.getPrivate()));
    assertTrue(jwt.verify(new ECDSAVerifier((ECPublicKey)ecKeys.getPublic())));

    // HS256 needs a shared secret, not a key pair; with a private key the manager throws
    // JWTException.
    header.setAlgorithm("HS256");
    try {
      new JwtTokenManager().getJWTAssertionToken(header, payload, rsaKeys.getPrivate());
      fail("HS256 is not supported");
    } catch (JWTException expected) {
    }
  }

  /** Basic auth: a complete username/password pair given wins, else the credential store's, else none. */
  @Test
  public void basicAuthTakesTheGivenPairOrTheStored() throws Exception {
    CredentialStoreFrameworkWrapper csf = SecurityManager.getInstance().getCsfWrapper();
    Map<String, String> stored = new HashMap<String, String>();
    stored.put("username", "stored-user");
    stored.put("password", "stored-pw");
    // The stored pair sits under SOA and basic-key, where the manager looks when the given pair is
    // incomplete.
    csf.storeCSFCredentials("SOA", "basic-key", stored, false);

    Map<String, String> given = new HashMap<String, String>();
    given.put("username", "given-user");
    // Only a username is given, so the pair is incomplete and both values come from the store.
    BasicAuthenticationManager fromStore = new BasicAuthenticationManager(csf, "basic-key", null, given);
    assertEquals("stored-user", fromStore.getUsername());
    assertEquals("stored-pw", fromStore.getPassword());

    given.put("password", "given-pw");
    // When both are given, the given pair wins even though the store holds one too.
    BasicAuthenticationManager fromGiven = new BasicAuthenticationManager(csf, "basic-key", null, given);
    assertEquals("given-user", fromGiven.getUsername());
    assertEquals("given-pw", fromGiven.getPassword());

    // an incomplete pair given and a store that fails: no credentials
    CredentialStoreFrameworkWrapper failing = (CredentialStoreFrameworkWrapper)java.lang.reflect.Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class<?>[] { CredentialStoreFrameworkWrapper.class },
      (proxy, method, args) -> { throw new IllegalStateException("store unavailable"); });
    given.remove("password");
    // The store's failure is not passed on to the caller; the manager yields a null username
    // instead.
    assertEquals(null, new BasicAuthenticationManager(failing, "basic-key", null, given).getUsername());
  }

  /** The validators and the cURL-form parser refuse an unknown option and a bad URI. */
  @Test
  public void curlFormValidatorsRefuseBadOptionsAndUris() throws Exception {
    // The accessTokenRequest validator accepts a POST with a header, data and a quoted URI, even
    // when the URI holds the ${access_token} placeholder.
    AuthRequestValidator validator = AuthRequestValidatorFactory.getValidator("accessTokenRequest");
    validator.validate("-X POST -H 'Content-Type: application/x-www-form-urlencoded' -d 'grant_type=client_credentials'" +
                       " 'http://localhost/token?scope=${access_token}'");
    // -k is not a supported option, and a URI without a scheme is malformed.
    assertRefused(validator, "-X POST -k 'http://localhost/token'", AuthErrorType.UNSUPPORTED_OP);
    assertRefused(validator, "-X POST 'localhost/token'", AuthErrorType.MALFORMED_URL);
    // An authRequest placeholder that names no known interim token is refused.
    assertRefused(AuthRequestValidatorFactory.getValidator("authRequest"), "http://localhost/a?s=${nope}",
                  AuthErrorType.UNKNWON_INTERIM_TOKEN);
    // A usage string that ends with no value after token= or after -H is invalid.
    assertRefused(AuthRequestValidatorFactory.getValidator("accessTokenUsage"), "?token=", AuthErrorType.INVALID_USAGE);
    assertRefused(AuthRequestValidatorFactory.getValidator("accessTokenUsage"), "-H", AuthErrorType.INVALID_USAGE);

    Map<String, String> props = new HashMap<String, String>();
    props.put("SecurityPolicy", "CUSTOM_TWO_LEGGED");
    props.put("accessTokenRequest", "-X POST -k 'http://localhost/token'");
    // The builder applies the same rules when it parses an auth context, throwing
    // IllegalArgumentException with the option in the message.
    AccessToken.RequestBuilder builder = OAuthSecurityManager.BuilderFactory.newInstance().getAccessTokenRequestBuilder();
    try {
      builder.parse(AuthContextManager.getDefaultAuthContextManager().createAuthContext(props));
      fail("-k is not a supported option");
    } catch (IllegalArgumentException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("-k"));
    }
    props.put("accessTokenRequest", "-X POST 'localhost/token'");
    builder = OAuthSecurityManager.BuilderFactory.newInstance().getAccessTokenRequestBuilder();
    try {
      builder.parse(AuthContextManager.getDefaultAuthContextManager().createAuthContext(props));
      fail("the URI has no scheme");
    } catch (IllegalArgumentException expected) {
    }
  }

  /**
   * Two-legged form bodies carry URL-encoded values; a refresh that fails leaves the caller's
   * properties as they were given.
   */
  @Test
  public void formValuesAreEncodedAndAFailedRefreshLeavesThePropertiesAsGiven() throws Exception {
    TestServer.start();
    String tokenURL = ProviderStandIn.url() + "/token";
    Properties cc = props("OAUTH_CLIENT_CREDENTIALS", "TWO_LEGGED_CC_BODY");
    cc.setProperty("oauth.client.id", "cc+client");
    cc.setProperty("oauth.client.secret", "s&c=r");
    cc.setProperty("oauth.access.token.uri", tokenURL);
    cc.setProperty("oauth.request.content.type", "application/x-www-form-urlencoded");
    // client_credentials_in_body puts the id and secret in the form body instead of a header.
    cc.setProperty("clientAuthentication", "client_credentials_in_body");
    assertEquals("AT-cc+client", OAuthUtil.getTwoLeggedOAuthAccessToken(cc, "testadapter").getAccessToken());

    Properties curl = props("CUSTOM_TWO_LEGGED", "TWO_LEGGED_REFRESH_FAILS");
    curl.setProperty("accessTokenRequest", "-X POST -d 'grant_type=client_credentials&client_id=c' '" + tokenURL + "'");
    curl.setProperty("refreshTokenRequest", "-X POST -d 'grant_type=refresh_token&refresh_token=${refresh_token}' '" +
                     tokenURL + "'");
    try {
      OAuthUtil.getTwoLeggedOAuthAccessToken(curl, "testadapter");
      fail("a refresh without a client must fail");
    } catch (IllegalStateException expected) {
    }
    // The failed call must not leave its own settings, such as disable.basic.auth, in the caller's
    // Properties.
    assertFalse(curl.containsKey("disable.basic.auth"));
  }

  /**
   * A token keeps its flex parameters through the store's JSON; a refresh token goes where the
   * refresh token regex names the parameter; a JWT's expiry is read from its base64url payload.
   */
  @Test
  public void tokensKeepTheirPartsAndPlaces() throws Exception {
    // creationTime, accessToken, refreshToken and params are the keys AccessToken reads. params
    // holds the flex parameters that must survive toJson and the parse back.
    Map<String, String> map = new HashMap<String, String>();
    map.put("creationTime", "1");
    map.put("accessToken", "AT");
    map.put("refreshToken", "RT");
    map.put("params", "instance_url=x");
    assertEquals("instance_url=x", OAuthUtil.getAccessTokenFromJSON(new AccessToken(map).toJson()).getParam());

    RefreshTokenRequest refresh = new RefreshTokenRequest();
    // The empty refresh_token query parameter marks the place. After addFetchRules, injecting the
    // token fills it with the token's refresh token, RT.
    refresh.setQueryParam("refresh_token", "");
    refresh.addFetchRules();
    refresh.injectAccessToken(new AccessToken(map));
    assertEquals("RT", refresh.getQueryParams().get("refresh_token"));

    // JWTs use base64url without padding. The subject's >, ? and ~ characters make the encoded
    // claims contain '-', which the assertion checks, so parsing must use the URL alphabet.
    Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
    String claims = "{\"sub\":\"a>>b??~~~\",\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
    String jwt = url.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "." +
      url.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
    assertTrue(jwt, jwt.contains("-"));
    // exp comes back as the seconds remaining, not as an absolute time. Set one hour ahead, it
    // reads between 3500 and 3600.
    long expiry = Long.parseLong(OAuthUtil.parseAsJwtToken(jwt, "exp"));
    assertTrue(String.valueOf(expiry), expiry > 3500 && expiry <= 3600);
  }

  /**
   * Templates: a form body keeps no client secret; given properties fill the template; a missing
   * token URI keeps the template's; concurrent lookups all read the template.
   */
  @Test
  public void templatesAreFilteredFilledAndReadConcurrently() throws Exception {
    AccessTokenRequest request = new AccessTokenRequest();
    request.setMethod(MethodType.POST);
    request.setTokenUri("http://localhost/token");
    request.addFetchRules();
    // The data carries a client secret value, which the template builder must not keep.
    request.setData("grant_type=client_credentials&client_secret=s3cret");
    OAuthTemplateBuilder builder = new OAuthTemplateBuilder(new ObjectFactory());
    builder.add(request, "CLIENT_CREDENTIALS");
    // The secret's name stays in the template data but its value is cut away.
    assertEquals("grant_type=client_credentials&client_secret=", builder.getAuthTemplate().getAccessTokenRequest().getData());

    String google = "https://accounts.google.com/o/oauth2/auth-Authorization";
    AuthTemplate template = LocalTemplatesRepo.newInstance().lookup(google);
    // The given properties override the template's authorization URI parameters, so access_type
    // reads online afterwards.
    SecurityPolicyConvertor.getCustomThreeLeggedProperties(Collections.singletonMap("access_type", "online"), template,
                                                           "CUSTOM_THREE_LEGGED");
    for (NVType param : template.getAuthorizationURI().getParams().getParam()) {
      if (param.getName().equals("access_type")) {
        assertEquals("online", param.getValue());
      }
    }
    Map<String, String> props = new HashMap<String, String>();
    props.put("SecurityPolicy", "OAUTH_CLIENT_CREDENTIALS");
    props.put("instance_id", "TEMPLATE_NO_URI");
    // The props carry no token URI, so the update keeps the template's own access token URI.
    new OAuthTemplateMarshaller(template).updateAuthTemplate(props);
    assertEquals("https://accounts.google.com/o/oauth2/token", template.getAccessTokenRequest().getUri().getUri());

    // Four threads each look up the template 100 times. An exception in any thread surfaces
    // through Future.get below.
    ExecutorService pool = Executors.newFixedThreadPool(4);
    List<Future<Integer>> lookups = new ArrayList<Future<Integer>>();
    for (int i = 0; i < 4; i++) {
      lookups.add(pool.submit((Callable<Integer>)() -> {
        for (int j = 0; j < 100; j++) {
          LocalTemplatesRepo.newInstance().lookup(google).getAccessTokenRequest().getUri().getUri();
        }
        return 100;
      }));
    }
    for (Future<Integer> lookup : lookups) {
      assertEquals(100, lookup.get().intValue());
    }
    pool.shutdown();
  }

  /**
   * Generic templates: a designtime step that stops is reported; URL-encoded payloads keep empty,
   * bare and '='-holding values, also with data before type; no query list gives no params.
   */
  @Test
  public void genericTemplatesReportAHaltAndKeepPayloads() throws Exception {
    Template template = new Template();
    Step stop = new Step() {
      public Step resolve(Resolver resolver) {
        return this;
      }

      public ExecuteResult execute(ExecutionContext context) {
        // The step's result says it cannot continue.
        return () -> false;
      }
    };
    template.setDesigntime(Collections.singletonList(stop));
    // Executing the template at designtime runs the stopping step and reports that halt in its
    // result.
    ExecuteResult result = template.execute(new ExecutionContext(new Properties()).at(ExecutionContext.At.designtime));
    assertFalse(result.canContinue());

    ObjectMapper mapper = new ObjectMapper();
    Properties values = new Properties();
    values.setProperty("v", "V");
    // The URL-encoded data holds an empty value (a=), a bare name (b), a value containing =
    // (c=x=y) and a $v reference, with data listed before type. Resolving replaces only $v, giving
    // V.
    Message message = mapper.readValue("{\"payload\":{\"data\":\"a=&b&c=x=y&d=$v\",\"type\":\"URLENCODED\"}}", Message.class);
    message.resolve(new Resolver(values));
    // Written back as JSON, the data is unchanged apart from the one substitution.
    assertEquals("a=&b&c=x=y&d=V", mapper.readTree(mapper.writeValueAsString(message)).at("/payload/data").asText());
    // A request message built without a query list reports an empty map of params.
    assertTrue(new RequestMessage().getQueryParams().isEmpty());
  }

  /**
   * Passes only if validate throws AuthValidationException with the expected error type. Any other
   * outcome fails, with the input in the message.
   */
  private static void assertRefused(AuthRequestValidator validator, String input, AuthErrorType type) {
    try {
      validator.validate(input);
      fail(input + " must be refused");
    } catch (AuthValidationException e) {
      assertEquals(input, type, e.getErrorType());
    }
  }

  /**
   * The minimal two-legged properties: the policy picks the flow, and instance_id is the name the
   * token is stored under.
   */
  private static Properties props(String securityPolicy, String instanceId) {
    Properties props = new Properties();
    props.setProperty("securityPolicy", securityPolicy);
    props.setProperty("instance_id", instanceId);
    return props;
  }

  /** The access token kept in the store for the instance's auth context. */
  public static AccessToken storedToken(String instanceId) throws Exception {
    // Auth contexts are kept under ServiceUtils.hashKey of the instance id, so the lookup must
    // hash the id the same way.
    return AuthContextManager.getDefaultAuthContextManager().lookupAuthContext(ServiceUtils.hashKey(instanceId))
      .getAuthFlow().getAccessToken();
  }
}

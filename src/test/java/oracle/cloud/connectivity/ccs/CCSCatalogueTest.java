/*
 * Integration tests that drive the catalogue features of the running program against
 * CatalogueStandIn, whose DEFINITIONS, REQUESTS and ACCOUNTS maps the tests fill and inspect. Once
 * per class, the setup starts the embedded server, turns on the CCS feature property, registers
 * the hidden catalogue connection and fetches its two-legged OAuth token, and every test relies on
 * that token. Each test starts from empty definitions and an empty request log. Deployments,
 * accounts and connections made by earlier tests stay in the program, and the tests use distinct
 * adapter ids.
 */
package oracle.cloud.connectivity.ccs;

import static oracle.cloud.connectivity.services.ConnectionServiceTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.NVPair;
import oracle.cloud.connectivity.SecurityPolicy;
import oracle.cloud.connectivity.TestServer;
import oracle.cloud.connectivity.ccs.account.Auth;
import oracle.cloud.connectivity.ccs.account.CreateBasicAuthAccountRequest;
import oracle.cloud.connectivity.ccs.json.CCSError;
import oracle.cloud.connectivity.ccs.json.account.CreateAccountRequest;
import oracle.cloud.connectivity.ccs.json.connector.CreateConnectorRequest;
import oracle.cloud.connectivity.ccs.util.CCSAccountUtils;
import oracle.cloud.connectivity.ccs.util.CCSConnectorUtils;
import oracle.cloud.connectivity.ccs.util.CCSOCDLUtils;
import oracle.cloud.connectivity.ccs.util.CCSUtils;
import oracle.cloud.connectivity.services.AdapterDeployment;
import oracle.cloud.connectivity.services.AdapterDeploymentService;
import oracle.cloud.connectivity.services.ApplicationInstancesService;
import oracle.cloud.connectivity.services.ConnectivityServiceException;
import oracle.cloud.connectivity.services.ConnectivityServiceFactory;
import oracle.cloud.connectivity.services.ServiceUtils;
import oracle.cloud.security.oauth.client.util.OAuthUtil;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginConfig;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The app definition catalogue, reached through the hidden catalogue connection (its
 * "connectionUrl") with the bearer token the OAuth library keeps under that connection's key.
 */
public class CCSCatalogueTest {

  /**
   * Instance code of the hidden connection; the same value is later passed as instance_id, so the
   * token is stored under this connection's key.
   */
  private static final String CODE = "ZXCL-CCS_INCONN-9876_ZXCV";

  @BeforeClass
  public static void connectTheCatalogue() throws Exception {
    TestServer.start();
    // Set for the whole JVM and never reset here, so every later test also runs with the feature
    // on.
    System.setProperty(CCSUtils.FEATURE_CCS_INTEGRATION, "true");
    String url = CatalogueStandIn.url();
    // the hidden connection as the program keeps it; the test plug-in stands in for the REST adapter
    ApplicationInstance hidden = new ApplicationInstance();
    hidden.setInstanceCode(CODE);
    hidden.setDisplayName("CCS_CONNECTION");
    hidden.setApplicationTypeRef("testadapter");
    hidden.setSecurityPolicy(SecurityPolicy.OAUTH_CLIENT_CREDENTIALS);
    hidden.setHidden(true);
    Properties oauth = new Properties();
    oauth.setProperty("url", url + "/ssi/v1/appdefinitions");
    oauth.setProperty("connectionUrl", url + "/ssi/v1/appdefinitions");
    oauth.setProperty("oauth.client.id", CatalogueStandIn.CLIENT);
    oauth.setProperty("oauth.client.secret", "secret");
    oauth.setProperty("oauth.access.token.uri", url + "/token");
    hidden.setConnectionProperty(new ArrayList<NVPair>());
    // Copies the properties into the connection before securityPolicy and instance_id are added,
    // so those two go only to the token call.
    for (String name : oauth.stringPropertyNames()) {
      hidden.getConnectionProperty().add(new NVPair(name, oauth.getProperty(name)));
    }
    factory().getApplicationInstanceService().createApplicationInstance(hidden);
    // the token, as a plug-in asks for it on the connection's behalf, kept under the connection's key
    oauth.setProperty("securityPolicy", "OAUTH_CLIENT_CREDENTIALS");
    oauth.setProperty("instance_id", CODE);
    // A failure here fails every test of the class, because it runs in the BeforeClass setup.
    OAuthUtil.getTwoLeggedOAuthAccessToken(oauth, "testadapter");
  }

  /**
   * Each call builds a new factory acting as admin with the US locale; no service object is kept
   * between calls.
   */
  private static ConnectivityServiceFactory factory() {
    return new ConnectivityServiceFactory(new ConnectivityServiceContext("admin", Locale.US));
  }

  /**
   * Linear search over all deployments. Returns null when the id is not deployed, which the tests
   * assert for the definitions that must be skipped.
   */
  private static AdapterDeployment deployment(String id) throws Exception {
    for (AdapterDeployment d : factory().getAdapterDeploymentService().listDeployments()) {
      if (id.equals(d.getAdapterID())) {
        return d;
      }
    }
    return null;
  }

  @Before
  public void emptyTheCatalogue() {
    // ACCOUNTS is not cleared, so accounts made by one test remain for the next.
    CatalogueStandIn.DEFINITIONS.clear();
    CatalogueStandIn.REQUESTS.clear();
  }

  /** The active definitions of the configured catalogs become deployed adapters the program lists. */
  @Test
  public void deploysTheCatalogueDefinitionsAsAdapters() throws Exception {
    // Of the three, only acmecrm is both active and in the public catalog, so it alone should
    // deploy; sleepy checks the status filter and private checks the catalog filter.
    CatalogueStandIn.DEFINITIONS.put("acmecrm", new String[] { "public", "active", "crm", "basic", "Acme CRM" });
    CatalogueStandIn.DEFINITIONS.put("sleepy", new String[] { "public", "inactive", "crm", "basic", "Sleepy" });
    CatalogueStandIn.DEFINITIONS.put("private", new String[] { "private", "active", "crm", "basic", "Private" });
    // The returned set holds the deployments that failed, so an empty set means every definition
    // that was taken deployed.
    Set<AdapterDeployment> failed = factory().getAdapterDeploymentService().deployCCSAdapters();
    assertTrue(failed.toString(), failed.isEmpty());
    AdapterPluginConfig config = (AdapterPluginConfig)deployment("acmecrm").getPluginConfig();
    assertEquals("Acme CRM", config.getDisplayName());
    assertEquals("public", config.getCatalog());
    assertNull(deployment("sleepy"));
    assertNull(deployment("private"));
    TestServer.Reply adapters = TestServer.get("/ccapi/connectivity/v1/adapters");
    assertEquals(adapters.text(), 200, adapters.status);
    // Also checks the REST listing, so the new adapter must be visible through the HTTP API and
    // not only through the service.
    assertTrue(adapters.text(), adapters.text().contains("\"name\":\"acmecrm\""));
  }

  /**
   * A definition already deployed is not asked for again, a blacklisted type is left out silently,
   * and one whose instance lookup the catalogue answers with an error is reported as failed.
   */
  @Test
  public void skipsDeployedAndBlacklistedDefinitionsAndReportsFailures() throws Exception {
    CatalogueStandIn.DEFINITIONS.put("acmeerp", new String[] { "public", "active", "erp", "apikey", "Acme ERP" });
    AdapterDeploymentService service = factory().getAdapterDeploymentService();
    // This first run deploys acmeerp, so the second run must find it already deployed.
    assertTrue(service.deployCCSAdapters().isEmpty());
    CatalogueStandIn.DEFINITIONS.put("blocked", new String[] { "public", "active", "blockedtype", "basic", "Blocked" });
    // broken differs from acmeerp by its null fourth field, and it is the one definition expected
    // to fail.
    CatalogueStandIn.DEFINITIONS.put("broken", new String[] { "public", "active", "erp", null, "Broken" });
    // The blacklist is shared static state, so the entry is removed in finally even when the
    // deploy throws.
    CCSUtils.ccsAdapterBlackList.setProperty("blockedtype", "blockedtype");
    // Cleared after the first deploy, so the log checked below holds only the requests of the
    // second run.
    CatalogueStandIn.REQUESTS.clear();
    Set<AdapterDeployment> failed;
    try {
      failed = service.deployCCSAdapters();
    } finally {
      CCSUtils.ccsAdapterBlackList.remove("blockedtype");
    }
    assertEquals(1, failed.size());
    AdapterDeployment broken = failed.iterator().next();
    assertEquals("broken", broken.getAdapterID());
    assertEquals("FAILED", broken.getRegistrationStatus());
    // The signature of the failed entry is the decimal string of String.hashCode of the adapter
    // id.
    assertEquals(String.valueOf("broken".hashCode()), broken.getSignature());
    assertEquals("Broken", ((AdapterPluginConfig)broken.getPluginConfig()).getDisplayName());
    assertNull(deployment("broken"));
    assertNull(deployment("blocked"));
    assertNotNull(deployment("acmeerp"));
    // No request of the second run may name acmeerp or blocked: acmeerp is skipped as already
    // deployed, and blocked is dropped before any catalogue call.
    for (String request : CatalogueStandIn.REQUESTS) {
      assertFalse(request, request.contains("acmeerp") || request.contains("blocked"));
    }
  }

  /**
   * With the feature on, a connection of a catalogue adapter keeps its credentials in a catalogue
   * account: the store gets placeholders, a find fetches them back, a delete drops the account.
   */
  @Test
  public void catalogueConnectionKeepsItsCredentialsInTheCatalogue() throws Exception {
    CatalogueStandIn.DEFINITIONS.put("acmehr", new String[] { "public", "active", "hr", "basic", "Acme HR" });
    assertTrue(factory().getAdapterDeploymentService().deployCCSAdapters().isEmpty());
    CreateBasicAuthAccountRequest request = new CreateBasicAuthAccountRequest();
    request.setName("hr-jdoe");
    request.setAuth(new Auth());
    request.getAuth().setUsername("jdoe");
    request.getAuth().setPassword("pw");
    // The connection below refers to this account as acc-hr-jdoe, the id built from its name
    // hr-jdoe.
    CCSUtils.createBasicAuthAccount(request);

    // A nanoTime suffix gives each run a fresh connection code.
    String code = "CCS_HR_" + System.nanoTime();
    ApplicationInstance instance = new ApplicationInstance();
    instance.setInstanceCode(code);
    instance.setDisplayName(code);
    instance.setApplicationTypeRef("acmehr");
    instance.setSecurityPolicy(SecurityPolicy.CCS_BASIC_AUTH);
    instance.setConnectionProperty(new ArrayList<NVPair>());
    instance.getConnectionProperty().add(new NVPair("cccConnectionType", "true"));
    instance.getConnectionProperty().add(new NVPair("baseURL", "http://localhost/hr"));
    instance.getConnectionProperty().add(new NVPair("account-id", "acc-hr-jdoe"));
    instance.getConnectionProperty().add(new NVPair("username", "jdoe"));
    instance.getConnectionProperty().add(new NVPair("password", "pw"));
    ApplicationInstancesService connections = factory().getApplicationInstanceService();
    connections.createApplicationInstance(instance);
    // Reads the credential store directly, under the hashed code in the oracle.cloud.adapter map,
    // rather than through the connection service.
    Properties stored = factory().getCredentialStoreService()
      .getCredentials("oracle.cloud.adapter", ServiceUtils.hashKey(code), SecurityPolicy.CCS_BASIC_AUTH);
    // The stored password is an empty placeholder while account-id keeps its value, so the find
    // below must fetch the real password back from the catalogue.
    assertEquals("", stored.getProperty("password"));
    assertEquals("acc-hr-jdoe", stored.getProperty("account-id"));
    assertEquals("pw", value(connections.findApplicationInstanceByInstanceCode(code), "password"));

    connections.deleteApplicationInstanceByCode(code);
    // Deleting the connection must also remove its catalogue account.
    assertFalse(CatalogueStandIn.ACCOUNTS.containsKey("acc-hr-jdoe"));
  }

  /** The catalogue names are read through the class itself when the thread has no context loader. */
  @Test
  public void readsTheCatalogueNamesWithoutAContextLoader() throws Exception {
    // The method is private and static, so it is made accessible and invoked with a null receiver.
    Method load = CCSUtils.class.getDeclaredMethod("loadSsiAppCatalogs");
    load.setAccessible(true);
    ClassLoader context = Thread.currentThread().getContextClassLoader();
    // The context loader is restored in finally so that later code on this thread keeps it. The
    // test passes when invoke throws nothing.
    Thread.currentThread().setContextClassLoader(null);
    try {
      load.invoke(null);
    } finally {
      Thread.currentThread().setContextClassLoader(context);
    }
  }

  /** Accounts and app instances are created and read; the catalogue's error answers become errors. */
  @Test
  public void accountAndInstanceHelpersAndTheirErrors() throws Exception {
    CatalogueStandIn.DEFINITIONS.put("acmefin", new String[] { "public", "active", "fin", "basic", "Acme Fin" });
    CreateAccountRequest account = new CreateAccountRequest();
    account.setName("fin-jdoe");
    // The first call, with no app instance id, yields acc-fin-jdoe. The second passes that id with
    // an app instance id and returns the same id, and getAccount then shows the instance attached.
    assertEquals("acc-fin-jdoe", CCSAccountUtils.initializeAccount("dummy", account));
    account.setAppInstanceId("inst-acmefin");
    assertEquals("acc-fin-jdoe", CCSAccountUtils.initializeAccount("acc-fin-jdoe", account));
    assertEquals("inst-acmefin", CCSAccountUtils.getAccount("acc-fin-jdoe").getAppInstanceId());

    CreateConnectorRequest connector = new CreateConnectorRequest();
    connector.setAppDefinitionId("acmefin");
    connector.setTitle("finance");
    // The created instance id is inst- followed by the title, not by the definition id.
    assertEquals("inst-finance", CCSConnectorUtils.createAppInstance(connector).getId());
    assertEquals("basic", CCSConnectorUtils.getAppInstance("acmefin", "public").getAuthType());

    // test returns null on success and otherwise a CCSError that carries the catalogue's code and
    // message.
    assertNull(CCSOCDLUtils.test("acmefin", "acc-fin-jdoe"));
    CCSError error = CCSOCDLUtils.test("acmefin", "acc-nobody");
    assertEquals("SSI-400", error.getError().getCode());
    assertEquals("no account acc-nobody", error.getError().getMessage());
    CCSUtils.deleteAccount("acc-fin-jdoe");
    try {
      // A second delete of the same account must throw ConnectivityServiceException, and its
      // message must carry the catalogue's text.
      CCSUtils.deleteAccount("acc-fin-jdoe");
      fail("the account is gone");
    } catch (ConnectivityServiceException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("no account acc-fin-jdoe"));
    }
  }
}

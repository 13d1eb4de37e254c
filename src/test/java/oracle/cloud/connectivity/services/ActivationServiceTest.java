/*
 * Exercises the activation service through ConnectivityServiceFactory. processActivation rewrites
 * a flow endpoint's JCA for a stored connection, and processPostActivation and
 * processPostDeActivation register and drop event subscriptions. Each test stores a connection
 * with a unique nanoTime code through ConnectionServiceTest.newConnection, then writes Ref.wsdl
 * and Ref.jca into a temporary folder. Results are read back from the files and from
 * TestAdapterFactory.lastAdapter, which is why services() turns off the metadata download. Event
 * handling depends on the cloud.adapter.eventResiliency system property, which each test sets and
 * clears in finally.
 */
package oracle.cloud.connectivity.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.Attachment;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.NVPair;
import oracle.cloud.connectivity.SecurityPolicy;
import oracle.cloud.connectivity.TestServer;
import oracle.integration.platform.blocks.adapter.fw.metadata.AdapterConfigDocument;
import oracle.tip.tools.ide.adapters.cloud.api.connection.CloudConnection;
import oracle.tip.tools.ide.adapters.cloud.api.generation.RuntimeMetadataGenerator;
import oracle.tip.tools.ide.adapters.cloud.api.metadata.CloudMetadataBrowser;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginConfig;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapter;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapterFactory;
import oracle.tip.tools.ide.adapters.cloud.api.query.QuerySupport;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testplugin.TestAdapter;
import testplugin.TestAdapterFactory;
import testplugin.TestConnection;

/** Activation of a flow endpoint's WSDL and JCA files, and the event subscriptions after it. */
public class ActivationServiceTest {

  /**
   * One operation, create, which the JCA's endpoint-interaction names.
   */
  static final String WSDL =
    "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:tns=\"urn:orders\" name=\"Ref\"" +
    " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:orders\">" +
    "<types><xsd:schema targetNamespace=\"urn:orders\"><xsd:element name=\"order\" type=\"xsd:string\"/></xsd:schema></types>" +
    "<message name=\"createRequest\"><part name=\"body\" element=\"tns:order\"/></message>" +
    "<portType name=\"Ref_ptt\"><operation name=\"create\"><input message=\"tns:createRequest\"/></operation></portType>" +
    "</definitions>";

  /**
   * The url and keystore properties are rewritten or kept by activation. The keystore value
   * cert.jks matches the attachment file name used in the first test, and the batchSize of the
   * interaction spec must survive the rewrite.
   */
  static final String JCA =
    "<adapter-config name=\"Ref\" adapter=\"testadapter\" wsdlLocation=\"Ref.wsdl\"><connection-factory>" +
    "<property name=\"url\" value=\"http://localhost/old\"/><property name=\"keystore\" value=\"cert.jks\"/></connection-factory>" +
    "<endpoint-interaction operation=\"create\"><interaction-spec><property name=\"batchSize\" value=\"10\"/>" +
    "</interaction-spec></endpoint-interaction></adapter-config>";

  /**
   * Each test gets its own folder, removed after the test.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void start() throws Exception {
    // Started once, before any test builds services on it.
    TestServer.start();
  }

  /**
   * The services as other programs call them. Connections stored through them start no metadata
   * download, whose adapter would take the place of the one a test looks at (TestAdapterFactory.lastAdapter).
   */
  static ConnectivityServiceFactory services() {
    ConnectivityServiceContext context = new ConnectivityServiceContext("alice", Locale.US);
    // Stops the metadata download that storing a connection would start, so lastAdapter stays the
    // adapter of the call under test.
    context.setContextObject("disableMetadataCache", "true");
    return new ConnectivityServiceFactory(context);
  }

  /** Writes Ref.wsdl and Ref.jca of a flow endpoint into the folder; returns the WSDL file. */
  static File writeEndpoint(File dir) throws Exception {
    Files.write(new File(dir, "Ref.wsdl").toPath(), WSDL.getBytes(StandardCharsets.UTF_8));
    Files.write(new File(dir, "Ref.jca").toPath(), JCA.getBytes(StandardCharsets.UTF_8));
    return new File(dir, "Ref.wsdl");
  }

  /** The adapter hears of the activation, the attachment lands beside the WSDL and the JCA is rewritten for the connection. */
  @Test
  public void activationRewritesTheJcaFileForTheConnection() throws Exception {
    ConnectivityServiceFactory factory = services();
    String code = "ACT_" + System.nanoTime();
    ApplicationInstance instance = ConnectionServiceTest.newConnection(code);
    // An attachment named keystore whose file name is cert.jks; activation writes its bytes beside
    // the WSDL.
    instance.addAttachment(new Attachment("keystore", "cert.jks", new byte[] { 1, 2, 3 }));
    // The keystore property with no value is filled during activation with the URI of the written
    // attachment file.
    instance.getConnectionProperty().add(new NVPair("keystore", null));
    factory.getApplicationInstanceService().createApplicationInstance(instance);
    File dir = tmp.newFolder();
    File wsdl = writeEndpoint(dir);
    File jca = new File(dir, "Ref.jca");

    factory.getActivationService().processActivation(code, wsdl, jca, new ArrayList<String>());

    TestAdapter adapter = TestAdapterFactory.lastAdapter;
    // The very File object passed in reaches the adapter's activation context.
    assertSame(wsdl, adapter.activationContext.getContextObject("activationWSDLFilePath"));
    assertEquals(WSDL, new String(Files.readAllBytes(wsdl.toPath()), StandardCharsets.UTF_8));
    assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(dir, "cert.jks").toPath()));
    Map<String, String> props;
    try (InputStream in = new FileInputStream(jca)) {
      props = AdapterConfigDocument.Factory.parse(in).getAdapterConfig().getConnectionFactoryProperties();
    }
    // The keystore value becomes the file URI of cert.jks in the endpoint folder, not the bare
    // name.
    assertEquals(new File(dir, "cert.jks").toURI().toString(), props.get("keystore"));
    assertEquals("BASIC_AUTH", props.get("securityPolicy"));
    assertEquals("http://localhost/old", props.get("url"));
    // the secrets stay in the credential store: the JCA names only their key
    assertNull(props.get("password"));
    // The key is ServiceUtils.hashKey of the connection code, not the code itself.
    assertEquals(ServiceUtils.hashKey(code), props.get("csfkey"));
    String text = new String(Files.readAllBytes(jca.toPath()), StandardCharsets.UTF_8);
    // The interaction part of the JCA is carried over unchanged.
    assertTrue(text, text.contains("operation=\"create\"") && text.contains("name=\"batchSize\" value=\"10\""));
  }

  /** A connection on the OAuth authorization code policy is activated also when it names no scope. */
  @Test
  public void activationOfAnOAuthConnectionWithoutScope() throws Exception {
    ConnectivityServiceFactory factory = services();
    String code = "ACTOAUTH_" + System.nanoTime();
    ApplicationInstance instance = ConnectionServiceTest.newConnection(code);
    instance.setSecurityPolicy(SecurityPolicy.OAUTH_AUTHORIZATION_CODE_CREDENTIALS);
    factory.getApplicationInstanceService().createApplicationInstance(instance);
    File wsdl = writeEndpoint(tmp.newFolder());
    File jca = new File(wsdl.getParentFile(), "Ref.jca");
    // null is passed where the first test passed an empty list; both are accepted.
    factory.getActivationService().processActivation(code, wsdl, jca, null);
    String text = new String(Files.readAllBytes(jca.toPath()), StandardCharsets.UTF_8);
    assertTrue(text, text.contains("value=\"OAUTH_AUTHORIZATION_CODE_CREDENTIALS\""));
  }

  /** A connection of an agent group that is not available is not activated: its files stay as they were. */
  @Test
  public void activationNeedsAnAvailableAgentGroup() throws Exception {
    ConnectivityServiceFactory factory = services();
    String code = "ACTAGENT_" + System.nanoTime();
    ApplicationInstance instance = ConnectionServiceTest.newConnection(code);
    // A group id that does not exist, so the connection's agent group is unavailable.
    instance.setAgentDefinition("NO_SUCH_GROUP");
    factory.getApplicationInstanceService().createApplicationInstance(instance);
    File wsdl = writeEndpoint(tmp.newFolder());
    try {
      factory.getActivationService().processActivation(code, wsdl, new File(wsdl.getParentFile(), "Ref.jca"), null);
      fail("activated without its agent group");
    } catch (ConnectivityServiceException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("NO_SUCH_GROUP"));
    }
    // The JCA still equals the original text, so nothing was written before the check failed.
    assertEquals(JCA, new String(Files.readAllBytes(new File(wsdl.getParentFile(), "Ref.jca").toPath()), StandardCharsets.UTF_8));
  }

  /** With event resiliency on, (de)activation registers and drops the adapter's event subscription. */
  @Test
  public void postActivationSubscribesAndPostDeActivationUnsubscribes() throws Exception {
    ConnectivityServiceFactory factory = services();
    String code = "EVT_" + System.nanoTime();
    factory.getApplicationInstanceService().createApplicationInstance(ConnectionServiceTest.newConnection(code));
    Properties flow = new Properties();
    flow.setProperty("flow.code", "ORDERS");
    System.setProperty("cloud.adapter.eventResiliency", "true");
    try {
      assertEquals(EventRegUnregStatusType.REGTRATION_SUCCESS, factory.getActivationService().processPostActivation(code, flow));
      // The subscription carries the connection's properties, here the url that newConnection
      // gives the code.
      assertEquals("http://localhost/" + code, TestAdapterFactory.lastAdapter.subscribed.getProperty("url"));
      assertEquals(EventRegUnregStatusType.UNREGTRATION_SUCCESS, factory.getActivationService().processPostDeActivation(code, flow));
      // The unsubscription also carries the connection's credentials.
      assertEquals("secret-" + code, TestAdapterFactory.lastAdapter.unsubscribed.getProperty("password"));

      try {
        factory.getActivationService().processPostActivation("NO_SUCH_CONNECTION", flow);
        fail("subscribed for an unknown connection");
      } catch (ConnectivityServiceException e) {
        // An unknown code is refused with an exception rather than a status value.
        assertTrue(e.getMessage(), e.getMessage().contains("null connection instance"));
      }
    } finally {
      System.clearProperty("cloud.adapter.eventResiliency");
    }
  }

  /** Without event resiliency, or for an adapter without event subscriptions, the answer is "not supported". */
  @Test
  public void postActivationIsNotSupportedWithoutEventSubscriptions() throws Exception {
    ConnectivityServiceFactory factory = services();
    String code = "EVTNS_" + System.nanoTime();
    factory.getApplicationInstanceService().createApplicationInstance(ConnectionServiceTest.newConnection(code));
    Properties flow = new Properties();
    // Reset so that the assertNull below proves no adapter was created while event resiliency is
    // off.
    TestAdapterFactory.lastAdapter = null;
    assertEquals(EventRegUnregStatusType.REGTRATION_NOTSUPPORTED, factory.getActivationService().processPostActivation(code, flow));
    assertEquals(EventRegUnregStatusType.UNREGTRATION_NOTSUPPORTED, factory.getActivationService().processPostDeActivation(code, flow));
    assertNull(TestAdapterFactory.lastAdapter);

    String plain = "PLAIN_" + System.nanoTime();
    ApplicationInstance instance = ConnectionServiceTest.newConnection(plain);
    // This connection uses an adapter that has no event subscriptions.
    instance.setApplicationTypeRef(registerPlainAdapter());
    factory.getApplicationInstanceService().createApplicationInstance(instance);
    System.setProperty("cloud.adapter.eventResiliency", "true");
    try {
      assertEquals(EventRegUnregStatusType.REGTRATION_NOTSUPPORTED, factory.getActivationService().processPostActivation(plain, flow));
      assertEquals(EventRegUnregStatusType.UNREGTRATION_NOTSUPPORTED, factory.getActivationService().processPostDeActivation(plain, flow));
    } finally {
      System.clearProperty("cloud.adapter.eventResiliency");
    }
  }

  /** Registers (once) "plainadapter", an adapter that only connects: no activation, events or regeneration. */
  static String registerPlainAdapter() throws Exception {
    // Registers the adapter through the registration service, with PlainFactory named by class
    // name, and returns its name for setApplicationTypeRef.
    AdapterPluginConfig config = new AdapterPluginConfig();
    config.setAdapterName("plainadapter");
    config.setDisplayName("Plain Adapter");
    config.setPluginVersion("1");
    config.setAdapterFactoryClassName(PlainFactory.class.getName());
    services().getAdapterRegistrationService().registerAdapter(config);
    return "plainadapter";
  }

  /**
   * Public and static, so the registration can create it from its class name.
   */
  public static class PlainFactory implements CloudApplicationAdapterFactory {
    @Override
    public CloudApplicationAdapter createAdapter(AdapterPluginContext context) {
      return new PlainAdapter();
    }
  }

  /**
   * Offers a connection and a metadata browser that does nothing; query support and the runtime
   * metadata generator are null.
   */
  static class PlainAdapter implements CloudApplicationAdapter {
    private final TestConnection connection = new TestConnection();

    public CloudConnection getConnection() {
      return connection;
    }

    public CloudMetadataBrowser getMetadataBrowser(CloudConnection connection) {
      return loadEndpointMetadata -> { };
    }

    public QuerySupport getQuerySupport(CloudConnection connection) {
      return null;
    }

    public RuntimeMetadataGenerator getRuntimeMetadataGenerator() {
      return null;
    }
  }
}

/*
 * Checks the discovery service that the factory builds for a connection: it finds the connection's
 * adapter type and binds the test plug-in's adapter to the stored connection. The plug-in records
 * what it receives in TestAdapterFactory.lastAdapter, a static slot that the next created adapter
 * overwrites, so each test reads it right after the calls that create its adapter. The tests cover
 * the connection properties handed to the adapter, lookup by id, the adapter's file service and a
 * connection of an unknown type.
 */
package oracle.cloud.connectivity.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Base64;
import java.util.Locale;
import java.util.Properties;

import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.Attachment;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.NVPair;
import oracle.cloud.connectivity.TestServer;
import oracle.tip.tools.ide.adapters.cloud.api.service.FileSystemService;

import org.junit.BeforeClass;
import org.junit.Test;

import testplugin.TestAdapter;
import testplugin.TestAdapterFactory;

/** The discovery service binds the registered adapter plug-in to a connection. */
public class DiscoveryServiceTest {

  @BeforeClass
  public static void start() throws Exception {
    TestServer.start();
  }

  /** The adapter gets the stored connection with its secrets and attachment, and calls pass on to it. */
  @Test
  public void adapterIsBoundToTheConnection() throws Exception {
    ConnectivityServiceFactory factory = new ConnectivityServiceFactory(new ConnectivityServiceContext("alice", Locale.US));
    String code = "DISC_" + System.nanoTime();
    ApplicationInstance instance = ConnectionServiceTest.newConnection(code);
    // The bytes 1, 2, 3 are attached as file "cert.jks" of the "keystore" property, which is added
    // with no value as the wsdl property is in the connection test.
    instance.addAttachment(new Attachment("keystore", "cert.jks", new byte[] { 1, 2, 3 }));
    instance.getConnectionProperty().add(new NVPair("keystore", null));
    factory.getApplicationInstanceService().createApplicationInstance(instance);

    DiscoveryService discovery =
      factory.getDiscoveryService(factory.getApplicationInstanceService().findApplicationInstanceByInstanceCode(code, true));
    Properties props = discovery.getConnection().getConnectionProperties();
    // Read after the discovery service and its connection exist, so the slot holds the adapter
    // bound here.
    TestAdapter adapter = TestAdapterFactory.lastAdapter;
    assertSame(adapter.connection, discovery.getConnection());
    // The context's connection ID is the instance code, not the generated id.
    assertEquals(code, adapter.context.getContextObject("connectionID"));
    assertEquals("http://localhost/" + code, props.getProperty("url"));
    assertEquals("secret-" + code, props.getProperty("password"));
    assertEquals("BASIC_AUTH", props.getProperty("securityPolicy"));
    assertEquals("ccapi://" + code + "/cert.jks", props.getProperty("keystore"));
    assertEquals(Base64.getEncoder().encodeToString(new byte[] { 1, 2, 3 }), props.getProperty("keystorecontent"));

    assertSame(adapter.generator, discovery.getRuntimeMetadataGenerator());
    discovery.getMetadataBrowser().loadMetadata(true);
    assertEquals(Boolean.TRUE, adapter.loadedEndpointMetadata);
    assertTrue(discovery.handlesActivation() && discovery.handlesMetadataCaching() && discovery.requiresPostActivation());
    Properties flow = new Properties();
    // The properties passed to registerSubscription reach the adapter unchanged, as the same
    // object, and the adapter's reply maps to the success status.
    assertEquals(EventRegUnregStatusType.REGTRATION_SUCCESS, discovery.registerSubscription(props, flow));
    assertSame(props, adapter.subscribed);
  }

  /** Looked up by id, each discovery service is bound to the connection of that id. */
  @Test
  public void lookupByIdFollowsTheId() throws Exception {
    ConnectivityServiceFactory factory = new ConnectivityServiceFactory(new ConnectivityServiceContext("alice", Locale.US));
    ApplicationInstancesService connections = factory.getApplicationInstanceService();
    String one = connections.createApplicationInstance(ConnectionServiceTest.newConnection("DISC1_" + System.nanoTime()));
    String two = connections.createApplicationInstance(ConnectionServiceTest.newConnection("DISC2_" + System.nanoTime()));
    // With two connections, each lookup must follow its own id rather than return the first one.
    assertEquals(one, factory.getDiscoveryService(one).getApplicationInstanceID());
    assertEquals(two, factory.getDiscoveryService(two).getApplicationInstanceID());
  }

  /** The adapter's file service deletes the attachment of the named file only. */
  @Test
  public void fileServiceDeletesTheNamedAttachment() throws Exception {
    ConnectivityServiceFactory factory = new ConnectivityServiceFactory(new ConnectivityServiceContext("alice", Locale.US));
    String code = "FILES_" + System.nanoTime();
    factory.getApplicationInstanceService().createApplicationInstance(ConnectionServiceTest.newConnection(code));
    ApplicationInstance instance = factory.getApplicationInstanceService().findApplicationInstanceByInstanceCode(code);
    // getConnection is called only so the adapter and its context exist for the file service
    // lookup below.
    factory.getDiscoveryService(instance).getConnection();
    FileSystemService files = TestAdapterFactory.lastAdapter.context.getServiceRegistry().getService(FileSystemService.class);
    files.writeFile(new byte[] { 1 }, "a.jks", "keystore");
    // Deleting a file that was never written reports false.
    assertFalse(files.deleteFile("b.jks", "keystore"));
    files.writeFile(new byte[] { 2 }, "b.jks", "keystore");
    assertTrue(files.deleteFile("b.jks", "keystore"));
    // The checks read the same instance object given to getDiscoveryService, so the file service
    // edits its attachments in place and leaves "a.jks" under the same property.
    assertNotNull(instance.findAttachmentForPropertyAndFile("keystore", "a.jks"));
    assertNull(instance.findAttachmentForPropertyAndFile("keystore", "b.jks"));
  }

  /** A connection of no registered adapter type gets no discovery service. */
  @Test
  public void unknownAdapterType() throws Exception {
    ConnectivityServiceFactory factory = new ConnectivityServiceFactory(new ConnectivityServiceContext("alice", Locale.US));
    // The connection is never saved; only its type reference matters here.
    ApplicationInstance instance = ConnectionServiceTest.newConnection("NOTYPE_" + System.nanoTime());
    instance.setApplicationTypeRef("nosuchadapter");
    try {
      factory.getDiscoveryService(instance);
      fail("a discovery service for an unknown adapter type");
    } catch (ConnectivityServiceException e) {
      // The failure is a ConnectivityServiceException whose message names the missing application
      // type.
      assertTrue(e.getMessage(), e.getMessage().contains("No ApplicationType found"));
    }
  }
}

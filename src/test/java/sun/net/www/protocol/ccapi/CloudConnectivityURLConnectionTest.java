package sun.net.www.protocol.ccapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.Attachment;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.NVPair;
import oracle.cloud.connectivity.SecurityPolicy;
import oracle.cloud.connectivity.TestServer;
import oracle.cloud.connectivity.services.ConnectivityServiceFactory;
import oracle.cloud.connectivity.services.DiscoveryService;

import org.junit.Test;

/** A ccapi:// URL of a connection's attachment reads the attachment. */
public class CloudConnectivityURLConnectionTest {

  @Test
  public void readsTheAttachmentOfAConnection() throws Exception {
    // the program joins the ccapi handler when it starts (services.RESTApplication)
    TestServer.start();
    ConnectivityServiceContext context = new ConnectivityServiceContext("alice", Locale.US);
    ConnectivityServiceFactory factory = new ConnectivityServiceFactory(context);
    String code = "CCAPI_" + System.nanoTime();
    ApplicationInstance instance = new ApplicationInstance();
    instance.setInstanceCode(code);
    instance.setApplicationTypeRef("testadapter");
    instance.setSecurityPolicy(SecurityPolicy.NONE);
    instance.getConnectionProperty().add(new NVPair("url", "http://localhost/" + code));
    instance.getConnectionProperty().add(new NVPair("keystore", null));
    instance.addAttachment(new Attachment("keystore", "cert.jks", new byte[] { 0, (byte) 0xff, 7 }));
    factory.getApplicationInstanceService().createApplicationInstance(instance);

    // the discovery service hands the adapter the attachment as a ccapi:// URL with its content,
    // and the adapter opens the URL under the service context that holds those properties
    DiscoveryService discovery =
      factory.getDiscoveryService(factory.getApplicationInstanceService().findApplicationInstanceByInstanceCode(code));
    Properties props = discovery.getConnection().getConnectionProperties();
    context.setContextObject("connectionProperties", props);
    URL url = new URL(props.getProperty("keystore"));
    assertEquals("ccapi://" + code + "/cert.jks", url.toString());
    try (InputStream in = url.openStream()) {
      assertArrayEquals(new byte[] { 0, (byte) 0xff, 7 }, in.readAllBytes());
    }
  }
}

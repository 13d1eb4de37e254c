package oracle.cloud.connectivity.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.cloud.connectivity.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Adapter archives deployed, listed and undeployed over HTTP. Deploying and undeploying need one
 * of the application roles; the sign-in stand-in grants those named by jps.grantedRoles and reads
 * it on every call.
 */
public class AdapterDeploymentsResourceTest {

  private static final String DEPLOYMENTS = "/ccapi/connectivity/v1/deployments";

  private static final String ADAPTERS = "/ccapi/connectivity/v1/adapters";

  @Before
  public void grantRole() {
    System.setProperty("jps.grantedRoles", "integrationservicedeveloper");
  }

  @After
  public void revokeRole() {
    System.clearProperty("jps.grantedRoles");
  }

  /** A deployed archive registers its adapter and is listed; undeployed, both are gone. */
  @Test
  public void deploysListsAndUndeploysAnArchive() throws Exception {
    byte[] archive = archive("deployedadapter", DeployedAdapterFactory.class.getName(), DeployedAdapterFactory.class);
    TestServer.Reply deployed = deploy("deployedadapter.jar", archive);
    assertEquals(deployed.text(), 201, deployed.status);
    String location = deployed.connection.getHeaderField("Location");
    assertTrue(location, location.endsWith(DEPLOYMENTS + "/deployedadapter/1.0"));
    assertTrue(deployed.text(), deployed.text().contains("\"registrationStatus\":\"REGISTERED\""));

    String adapter = TestServer.get(ADAPTERS + "/deployedadapter").text();
    assertTrue(adapter, adapter.contains("\"installSource\":\"PRIVATE\""));
    assertTrue(TestServer.get(ADAPTERS).text().contains("\"name\":\"deployedadapter\""));
    String list = TestServer.get(DEPLOYMENTS).text();
    assertTrue(list, list.contains("\"deploymentID\":\"deployedadapter_1.0\""));

    TestServer.Reply undeployed = TestServer.call("DELETE", location.substring(location.indexOf(DEPLOYMENTS)), null, null);
    assertEquals(undeployed.text(), 200, undeployed.status);
    assertTrue(undeployed.text().contains("\"deploymentStatus\":\"UNDEPLOYED\""));
    assertEquals(404, TestServer.get(ADAPTERS + "/deployedadapter").status);
    assertFalse(TestServer.get(DEPLOYMENTS).text().contains("deployedadapter"));
  }

  /** An archive whose code uses classes the scan does not allow is refused; the answer links the scan report. */
  @Test
  public void refusesAnArchiveThatFailsTheScanAndServesItsReport() throws Exception {
    // this test class uses JUnit, which is not among the classes an adapter may use
    TestServer.Reply refused = deploy("scannedadapter.jar",
      archive("scannedadapter", DeployedAdapterFactory.class.getName(), DeployedAdapterFactory.class, getClass()));
    assertEquals(refused.text(), 500, refused.status);
    assertTrue(refused.text(), refused.text().contains("\"errorCode\":\"CASDK-0020\""));
    Matcher link = Pattern.compile("Clicking Here,(http://[^}]*)\\}").matcher(refused.text());
    assertTrue(refused.text(), link.find());
    assertTrue(link.group(1), link.group(1).startsWith(TestServer.start() + "/ccapi/connectivity/v1/scanlogs/"));

    TestServer.Reply report = TestServer.get(link.group(1).substring(TestServer.start().length()));
    assertEquals(200, report.status);
    assertTrue(report.text(), report.text().contains("FAILURE: " + getClass().getName() + " uses org.junit.Assert"));
    assertFalse(TestServer.get(DEPLOYMENTS).text().contains("scannedadapter"));
  }

  /**
   * Without a role nothing is deployed or undeployed; an archive without its descriptor, with a
   * bad id or with the name of an installed adapter is refused; an adapter that does not register
   * is reported and can be undeployed; an unknown deployment is not found.
   */
  @Test
  public void refusesCallersWithoutRoleBadArchivesAndUnknownDeployments() throws Exception {
    byte[] archive = archive("deniedadapter", DeployedAdapterFactory.class.getName(), DeployedAdapterFactory.class);
    System.clearProperty("jps.grantedRoles");
    assertEquals(403, deploy("deniedadapter.jar", archive).status);
    assertEquals(403, TestServer.call("DELETE", DEPLOYMENTS + "/testadapter/1", null, null).status);
    assertEquals(404, TestServer.get(ADAPTERS + "/deniedadapter").status);
    grantRole();

    TestServer.Reply noDescriptor = deploy("plain.jar", TestServer.zip("readme.txt", "no adapter".getBytes(StandardCharsets.UTF_8)));
    assertEquals(400, noDescriptor.status);
    assertTrue(noDescriptor.text(), noDescriptor.text().contains("\"errorCode\":\"CASDK-0012\""));
    TestServer.Reply badId = deploy("bad.jar", archive("adapter2", DeployedAdapterFactory.class.getName(), DeployedAdapterFactory.class));
    assertEquals(400, badId.status);
    assertTrue(badId.text(), badId.text().contains("\"errorCode\":\"CASDK-0014\""));

    TestServer.Reply preinstalled = deploy("testadapter.jar", archive("testadapter", DeployedAdapterFactory.class.getName(), DeployedAdapterFactory.class));
    assertEquals(400, preinstalled.status);
    assertTrue(preinstalled.text(), preinstalled.text().contains("\"errorCode\":\"CASDK-0013\""));

    // a factory that does not load: the archive is stored, but its adapter is not registered
    TestServer.Reply unregistered = deploy("brokenadapter.jar", archive("brokenadapter", "no.such.Factory", DeployedAdapterFactory.class));
    assertEquals(500, unregistered.status);
    assertTrue(unregistered.text(), unregistered.text().contains("\"errorCode\":\"CASDK-0005\""));
    assertEquals(404, TestServer.get(ADAPTERS + "/brokenadapter").status);
    assertEquals(200, TestServer.call("DELETE", DEPLOYMENTS + "/brokenadapter/1.0", null, null).status);

    TestServer.Reply unknown = TestServer.call("DELETE", DEPLOYMENTS + "/nosuchadapter/1.0", null, null);
    assertEquals(404, unknown.status);
    assertTrue(unknown.text(), unknown.text().contains("\"errorCode\":\"CASDK-0007\""));
  }

  private static TestServer.Reply deploy(String name, byte[] archive) throws Exception {
    return TestServer.call("POST", DEPLOYMENTS + "?name=" + name, "application/octet-stream", archive);
  }

  /** An adapter archive: META-INF/cloud-adapter.xml naming the factory, and the class files given. */
  private static byte[] archive(String adapterName, String factory, Class<?>... classes) throws IOException {
    String xml = "<cloud-adapter><adapterName>" + adapterName + "</adapterName><displayName>Deployed</displayName>"
      + "<pluginVersion>1.0</pluginVersion><adapterFactoryClassName>" + factory + "</adapterFactoryClassName></cloud-adapter>";
    Object[] entries = new Object[2 + 2 * classes.length];
    entries[0] = "META-INF/cloud-adapter.xml";
    entries[1] = xml.getBytes(StandardCharsets.UTF_8);
    for (int i = 0; i < classes.length; i++) {
      String classFile = classes[i].getName().replace('.', '/') + ".class";
      try (InputStream in = classes[i].getClassLoader().getResourceAsStream(classFile)) {
        entries[2 + 2 * i] = classFile;
        entries[3 + 2 * i] = in.readAllBytes();
      }
    }
    return TestServer.zip(entries);
  }
}

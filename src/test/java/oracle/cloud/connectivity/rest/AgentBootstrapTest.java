/*
 * Checks the bootstrap endpoints that an agent calls: AgentInfo for its version, compute for the
 * kind of compute, and OMSInfo for its messaging credentials. The version is "1.0.0" until the
 * ConnectivityAgentInstallerURL property points to an installer zip; its agenthome/version entry
 * then supplies the version. OMSInfo reports FAILURE until credentials are stored under the map
 * and key that the test uses. Both the property and the credentials are removed in finally blocks,
 * so the starting state holds for later tests.
 */
package oracle.cloud.connectivity.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import oracle.cloud.connectivity.TestServer;
import oracle.tip.adapter.fw.security.CredentialStoreFrameworkWrapperImpl;

import org.junit.Test;

public class AgentBootstrapTest {

  private static final String API = "/icsapis/agent/1.0.0/";

  /** The agent learns its version from the installer, the kind of compute and its messaging credentials. */
  @Test
  public void answersVersionComputeAndMessagingCredentials() throws Exception {
    // With no installer URL set, the default version is answered.
    assertEquals("1.0.0", TestServer.get(API + "AgentInfo").text());
    File installer = File.createTempFile("installer", ".zip");
    installer.deleteOnExit();
    // Only the first line of the version entry counts: "2.5.1" is expected, and "build 7" is
    // ignored.
    Files.write(installer.toPath(), TestServer.zip("agenthome/version", "2.5.1\nbuild 7\n".getBytes(StandardCharsets.UTF_8)));
    System.setProperty("ConnectivityAgentInstallerURL", installer.toURI().toURL().toString());
    try {
      assertEquals("2.5.1", TestServer.get(API + "AgentInfo").text());
      // the installer zip is closed again after it was read
      for (File fd : new File("/proc/self/fd").listFiles()) {
        assertNotEquals(installer.getCanonicalFile(), fd.getCanonicalFile());
      }
    } finally {
      System.clearProperty("ConnectivityAgentInstallerURL");
    }

    assertEquals("ExternalCompute", TestServer.get(API + "compute").text());
    // Checked before any credentials are stored, so retrieval fails.
    assertTrue(TestServer.get(API + "OMSInfo").text().contains("\"retrievalStatus\":\"FAILURE\""));

    Map<String, String> credentials = new HashMap<String, String>();
    credentials.put("username", "agent");
    credentials.put("password", "secret");
    CredentialStoreFrameworkWrapperImpl store = new CredentialStoreFrameworkWrapperImpl();
    store.storeCSFCredentials("oracle.cloud.adapter", "INTEGRATIONSERVICE_AGENT_APPID", credentials, false);
    try {
      String oms = TestServer.get(API + "OMSInfo").text();
      assertTrue(oms, oms.contains("\"retrievalStatus\":\"SUCCESS\"") && oms.contains("\"userName\":\"agent\"")
        && oms.contains("\"password\":\"secret\""));
    } finally {
      // Removing the entry restores the FAILURE answer for the check above when the test runs
      // again against the same store.
      store.deleteCSFCredentials("oracle.cloud.adapter", "INTEGRATIONSERVICE_AGENT_APPID");
    }
  }
}

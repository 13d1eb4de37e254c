package oracle.cloud.connectivity.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.cloud.connectivity.TestServer;
import oracle.tip.adapter.fw.security.CredentialStoreFrameworkWrapperImpl;

import org.junit.Test;

public class AgentArtifactsResourceTest {

  private static final String JCA =
    "<adapter-config><connection-factory location=\"eis/x\">"
    + "<property name=\"csfMap\" value=\"agentMap\"/><property name=\"csfkey\" value=\"%s\"/>"
    + "</connection-factory></adapter-config>";

  /** Job 10: an activation in the agent repository is listed, downloaded with its credentials and associated. */
  @Test
  public void listsDownloadsAndAssociatesAnActivation() throws Exception {
    String group = "G" + UUID.randomUUID().toString().replace("-", "");
    String activation = "act-" + UUID.randomUUID();
    byte[] zip = putActivation(group, activation, String.format(JCA, activation));
    new CredentialStoreFrameworkWrapperImpl().storeCSFCredentials("agentMap", activation,
      Collections.singletonMap("password", "secret"), false);

    HttpURLConnection list = call("GET", "/icsapis/agent/v1/artifacts?agentGroupId=" + group, null, null);
    assertEquals(200, list.getResponseCode());
    String json = text(list);
    assertTrue(json, json.contains("\"activationId\":\"" + activation + "\"") && json.contains(group));

    HttpURLConnection v1 = call("GET", "/icsapis/agent/v1/artifacts/" + activation, null, null);
    assertEquals(200, v1.getResponseCode());
    assertArrayEquals(zip, read(v1.getInputStream()));
    assertTrue(v1.getHeaderField("CredKyMap"), v1.getHeaderField("CredKyMap").contains("password=secret"));

    // v2: the zip followed by the Java-serialised credential map, whose length is in CredMapLength
    HttpURLConnection v2 = call("GET", "/icsapis/agent/v2/artifacts/" + activation, null, null);
    assertEquals(200, v2.getResponseCode());
    byte[] body = read(v2.getInputStream());
    int mapLength = Integer.parseInt(v2.getHeaderField("CredMapLength"));
    assertArrayEquals(zip, Arrays.copyOf(body, body.length - mapLength));
    Map<?, ?> credentials = (Map<?, ?>) new ObjectInputStream(
      new ByteArrayInputStream(body, body.length - mapLength, mapLength)).readObject();
    assertEquals("secret", credentials.get("password"));
    assertEquals(activation, credentials.get("csfkey"));

    for (String version : new String[] { "v1", "v2" }) {
      assertEquals(200, call("POST", "/icsapis/agent/" + version + "/artifacts/" + activation + "/addAssociation",
        group, "inst1").getResponseCode());
      assertEquals(200, call("PUT", "/icsapis/agent/" + version + "/artifacts/" + activation + "/deleteAssociation",
        group, "inst1").getResponseCode());
    }
  }

  /** An unknown activation is a 500 with a message; an activation whose adapter has no stored key carries no credentials. */
  @Test
  public void unknownActivationAndNoCredentials() throws Exception {
    HttpURLConnection unknown = call("GET", "/icsapis/agent/v1/artifacts/no-such-activation", null, null);
    assertEquals(500, unknown.getResponseCode());
    assertEquals("Activation artifacts not available in agent repo", new String(read(unknown.getErrorStream()),
      StandardCharsets.UTF_8));
    assertEquals("[]", text(call("GET", "/icsapis/agent/v1/artifacts?agentGroupId=NOSUCHGROUP", null, null)));

    String activation = "act-" + UUID.randomUUID();
    byte[] zip = putActivation("G" + UUID.randomUUID().toString().replace("-", ""), activation,
      "<adapter-config><connection-factory location=\"eis/y\"/></adapter-config>");
    HttpURLConnection v1 = call("GET", "/icsapis/agent/v1/artifacts/" + activation, null, null);
    assertEquals(200, v1.getResponseCode());
    assertArrayEquals(zip, read(v1.getInputStream()));
    assertNull(v1.getHeaderField("CredKyMap"));
  }

  private static byte[] putActivation(String group, String activation, String jca) throws Exception {
    TestServer.start();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("resources/flow_Adapter.jca"));
      zip.write(jca.getBytes(StandardCharsets.UTF_8));
      zip.closeEntry();
    }
    File folder = new File(System.getProperty("cpi.agent.data.dir"), "repository/" + group);
    folder.mkdirs();
    Files.write(new File(folder, activation + ".zip").toPath(), bytes.toByteArray());
    return bytes.toByteArray();
  }

  private static HttpURLConnection call(String method, String path, String group, String instance) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(TestServer.start() + path).openConnection();
    con.setRequestMethod(method);
    con.setRequestProperty("Accept", "application/json, application/octet-stream");
    if (group != null) {
      con.setRequestProperty("agentGroup", group);
      con.setRequestProperty("agentInstance", instance);
    }
    return con;
  }

  private static String text(HttpURLConnection con) throws Exception {
    return new String(read(con.getInputStream()), StandardCharsets.UTF_8);
  }

  private static byte[] read(InputStream in) throws Exception {
    try (InputStream is = in) {
      return is.readAllBytes();
    }
  }
}

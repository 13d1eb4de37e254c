/*
 * Checks the agent artifacts endpoints, which serve activation zips that putActivation writes
 * straight into the agent repository folder. Each test plants a zip holding one JCA file, then
 * lists and downloads it over HTTP. The v1 download returns the zip as is and reports credentials
 * in a CredKyMap header. The v2 download appends a Java-serialised credential map whose size is in
 * the CredMapLength header. Credentials are put in the credential store after the zip is written
 * and before any request, under the map and key that the JCA names.
 */
package oracle.cloud.connectivity.rest;

import static oracle.cloud.connectivity.rest.AgentDefinitionResourceTest.newGroupId;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import oracle.cloud.connectivity.TestServer;
import oracle.tip.adapter.fw.security.CredentialStoreFrameworkWrapperImpl;

import org.junit.Test;

public class AgentArtifactsResourceTest {

  /**
   * The csfMap and csfkey properties of the JCA tell the server where the credentials live; %s
   * becomes the activation id, so each run names its own key in agentMap.
   */
  private static final String JCA =
    "<adapter-config><connection-factory location=\"eis/x\">"
    + "<property name=\"csfMap\" value=\"agentMap\"/><property name=\"csfkey\" value=\"%s\"/>"
    + "</connection-factory></adapter-config>";

  /** An activation in the agent repository is listed and downloaded with its credentials. */
  @Test
  public void listsAndDownloadsAnActivation() throws Exception {
    // A fresh group id keeps the listing from showing zips written by earlier runs.
    String group = newGroupId();
    String activation = "act-" + UUID.randomUUID();
    byte[] zip = putActivation(group, activation, String.format(JCA, activation));
    // Stored under map agentMap and the activation id, the same pair the JCA template names, so
    // the downloads can find this entry.
    new CredentialStoreFrameworkWrapperImpl().storeCSFCredentials("agentMap", activation,
      Collections.singletonMap("password", "secret"), false);

    TestServer.Reply list = TestServer.get("/icsapis/agent/v1/artifacts?agentGroupId=" + group);
    assertEquals(200, list.status);
    String json = list.text();
    // The listing is filtered by agentGroupId and names each activation with the group it sits in.
    assertTrue(json, json.contains("\"activationId\":\"" + activation + "\"") && json.contains(group));

    TestServer.Reply v1 = TestServer.get("/icsapis/agent/v1/artifacts/" + activation);
    assertEquals(200, v1.status);
    assertArrayEquals(zip, v1.body);
    // In v1 the credentials travel only in this header; the body is the zip byte for byte.
    String credKyMap = v1.connection.getHeaderField("CredKyMap");
    assertTrue(credKyMap, credKyMap.contains("password=secret"));

    // v2: the zip followed by the Java-serialised credential map, whose length is in CredMapLength
    TestServer.Reply v2 = TestServer.get("/icsapis/agent/v2/artifacts/" + activation);
    assertEquals(200, v2.status);
    byte[] body = v2.body;
    // The map sits at the tail of the body: with a 1200-byte body and CredMapLength 200, bytes 0
    // to 999 are the zip and bytes 1000 to 1199 are the serialised map.
    int mapLength = Integer.parseInt(v2.connection.getHeaderField("CredMapLength"));
    assertArrayEquals(zip, Arrays.copyOf(body, body.length - mapLength));
    Map<?, ?> credentials = (Map<?, ?>) new ObjectInputStream(
      new ByteArrayInputStream(body, body.length - mapLength, mapLength)).readObject();
    assertEquals("secret", credentials.get("password"));
    // Besides the stored values, the map carries the csfkey it was looked up under.
    assertEquals(activation, credentials.get("csfkey"));
  }

  /** An unknown activation is a 500 with a message; an activation whose adapter has no stored key carries no credentials. */
  @Test
  public void unknownActivationAndNoCredentials() throws Exception {
    TestServer.Reply unknown = TestServer.get("/icsapis/agent/v1/artifacts/no-such-activation");
    assertEquals(500, unknown.status);
    assertEquals("Activation artifacts not available in agent repo", unknown.text());
    // An unknown group lists as an empty JSON array, not as an error.
    assertEquals("[]", TestServer.get("/icsapis/agent/v1/artifacts?agentGroupId=NOSUCHGROUP").text());

    String activation = "act-" + UUID.randomUUID();
    // This JCA has no csfMap or csfkey property, so there is no credential entry to look up.
    byte[] zip = putActivation(newGroupId(), activation,
      "<adapter-config><connection-factory location=\"eis/y\"/></adapter-config>");
    TestServer.Reply v1 = TestServer.get("/icsapis/agent/v1/artifacts/" + activation);
    assertEquals(200, v1.status);
    assertArrayEquals(zip, v1.body);
    // With no credentials the header is left out entirely rather than sent empty.
    assertNull(v1.connection.getHeaderField("CredKyMap"));
  }

  /**
   * Writes the zip to repository/<group>/<activation>.zip under cpi.agent.data.dir, with the JCA
   * as its only entry, resources/flow_Adapter.jca. It returns the bytes so that downloads can be
   * compared exactly. The server is started first. mkdirs leaves an existing folder as it is.
   */
  private static byte[] putActivation(String group, String activation, String jca) throws Exception {
    TestServer.start();
    byte[] zip = TestServer.zip("resources/flow_Adapter.jca", jca.getBytes(StandardCharsets.UTF_8));
    File folder = new File(System.getProperty("cpi.agent.data.dir"), "repository/" + group);
    folder.mkdirs();
    Files.write(new File(folder, activation + ".zip").toPath(), zip);
    return zip;
  }
}

package oracle.cloud.connectivity.rest;

import static oracle.cloud.connectivity.rest.AgentDefinitionResourceTest.newGroupId;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import oracle.cloud.connectivity.TestServer;

import org.junit.Test;

public class AgentLogResourceTest {

  private static final String UPLOAD = "/icsapis/agent/v1/monitoring/logs/upload";

  /** Each log of an uploaded zip is kept gzipped, named after the agent's group and instance. */
  @Test
  public void keepsEachUploadedLogGzipped() throws Exception {
    String group = newGroupId();
    byte[] log = "started\nstopped\n".getBytes(StandardCharsets.UTF_8);
    assertEquals(200, upload(group, "A1", TestServer.zip("logs/console", log, "logs/agent.log", log)).status);

    File folder = new File(System.getenv().getOrDefault("DOMAIN_HOME", System.getProperty("connectivity.data.dir")),
      "servers/" + System.getProperty("weblogic.Name") + "/logs/agents");
    File[] kept = folder.listFiles((dir, name) -> name.startsWith(group + "_A1_agent") && name.endsWith(".log.gz"));
    assertEquals(Arrays.toString(folder.list()), 1, kept.length);
    try (InputStream in = new GZIPInputStream(new FileInputStream(kept[0]))) {
      assertArrayEquals(log, in.readAllBytes());
    }
    // a log whose name has no dot is kept with no extension
    assertEquals(1, folder.list((dir, name) -> name.startsWith(group + "_A1_console") && name.endsWith(".gz")).length);
  }

  /** An empty body, a missing group, an instance id with a path and a body that is no zip are refused. */
  @Test
  public void refusesBadUploads() throws Exception {
    assertEquals(400, upload("G1", "A1", new byte[0]).status);
    assertEquals(400, upload(null, "A1", new byte[] { 1 }).status);
    TestServer.Reply path = upload("G1", "../A1", new byte[] { 1 });
    assertEquals(400, path.status);
    assertEquals("CA-ERR-LOG-003: Invalid agent InstanceID in request.", path.text());
    assertEquals(500, upload("G1", "A1", "not a zip".getBytes(StandardCharsets.UTF_8)).status);
  }

  private static TestServer.Reply upload(String group, String instance, byte[] body) throws Exception {
    return TestServer.call("POST", UPLOAD, "application/octet-stream", body, "namespace", group, "agentInstanceId", instance);
  }
}

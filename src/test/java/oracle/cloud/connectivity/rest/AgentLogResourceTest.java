package oracle.cloud.connectivity.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.cloud.connectivity.TestServer;

import org.junit.Test;

public class AgentLogResourceTest {

  private static final String UPLOAD = "/icsapis/agent/v1/monitoring/logs/upload";

  /** Job 9: each log of an uploaded zip is kept gzipped, named after the agent's group and instance. */
  @Test
  public void keepsEachUploadedLogGzipped() throws Exception {
    String group = "G" + UUID.randomUUID().toString().replace("-", "");
    byte[] log = "started\nstopped\n".getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      out.putNextEntry(new ZipEntry("logs/agent.log"));
      out.write(log);
    }
    assertEquals(200, upload(group, "A1", zip.toByteArray()).getResponseCode());

    File folder = new File(System.getenv().getOrDefault("DOMAIN_HOME", System.getProperty("connectivity.data.dir")),
      "servers/" + System.getProperty("weblogic.Name") + "/logs/agents");
    File[] kept = folder.listFiles((dir, name) -> name.startsWith(group + "_A1_agent") && name.endsWith(".log.gz"));
    assertEquals(Arrays.toString(folder.list()), 1, kept.length);
    try (InputStream in = new GZIPInputStream(new FileInputStream(kept[0]))) {
      assertArrayEquals(log, in.readAllBytes());
    }
  }

  /** An empty body, a missing group, an instance id with a path and a body that is no zip are refused. */
  @Test
  public void refusesBadUploads() throws Exception {
    assertEquals(400, upload("G1", "A1", new byte[0]).getResponseCode());
    assertEquals(400, upload(null, "A1", new byte[] { 1 }).getResponseCode());
    HttpURLConnection path = upload("G1", "../A1", new byte[] { 1 });
    assertEquals(400, path.getResponseCode());
    assertEquals("CA-ERR-LOG-003: Invalid agent InstanceID in request.",
      new String(path.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
    assertEquals(500, upload("G1", "A1", "not a zip".getBytes(StandardCharsets.UTF_8)).getResponseCode());
  }

  private static HttpURLConnection upload(String group, String instance, byte[] body) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(TestServer.start() + UPLOAD).openConnection();
    con.setRequestMethod("POST");
    con.setDoOutput(true);
    con.setRequestProperty("Content-Type", "application/octet-stream");
    if (group != null) {
      con.setRequestProperty("namespace", group);
    }
    con.setRequestProperty("agentInstanceId", instance);
    try (OutputStream out = con.getOutputStream()) {
      out.write(body);
    }
    return con;
  }
}

/*
 * Checks the virtual file system endpoints on one file: upload, download with and without gzip,
 * exists, checksum, logical path and delete. Every call goes through the call helper, which passes
 * the Base64 config, the file path and the optional Accept-Encoding as headers. The file lands
 * under the vfs.root folder, and the test checks it there directly.
 */
package oracle.cloud.connectivity.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import oracle.cloud.connectivity.TestServer;

import org.junit.Test;

public class VirtualFileSystemResourceTest {

  /**
   * Base64 of "{}", sent as the vfsconfig header on every call.
   */
  private static final String CONFIG = Base64.getEncoder().encodeToString("{}".getBytes(StandardCharsets.UTF_8));

  /** A file is uploaded, read back gzip encoded, checked, summed, located and deleted. */
  @Test
  public void uploadsDownloadsChecksAndDeletesAFile() throws Exception {
    // A random folder keeps the path unique across runs.
    String path = "flows/" + UUID.randomUUID() + "/payload.txt";
    byte[] content = "hello virtual file system".getBytes(StandardCharsets.UTF_8);

    // The upload answers with the path it stored, and the file is then found under vfs.root.
    assertEquals(path, reply(call("POST", "upload", path, null, content), 200));
    assertTrue(new File(System.getProperty("vfs.root"), path).isFile());

    // With Accept-Encoding gzip the body is gzipped and labelled so; without it the same content
    // comes back plain.
    TestServer.Reply download = call("GET", "download", path, "gzip", null);
    assertEquals(200, download.status);
    assertEquals("gzip", download.connection.getHeaderField("Content-Encoding"));
    assertArrayEquals(content, new GZIPInputStream(new ByteArrayInputStream(download.body)).readAllBytes());
    assertArrayEquals(content, call("GET", "download", path, null, null).body);

    assertEquals("true", reply(call("GET", "exists", path, null, null), 200));
    // The expected checksum belongs to this exact content; changing the content means changing it
    // too.
    assertEquals("a4d47e1b2ebd5d64d3cc20a4199478bc", reply(call("GET", "checksum", path, null, null), 200));
    assertEquals(path, reply(call("GET", "logicalpath", path, null, null), 200));
    assertEquals("true", reply(call("DELETE", "delete", path, null, null), 200));
    assertEquals("false", reply(call("GET", "exists", path, null, null), 200));
    // After the delete, a download answers 404 and exists keeps answering false.
    assertEquals(404, call("GET", "download", path, null, null).status);
    assertEquals("false", reply(call("GET", "exists", path, null, null), 200));
  }

  /**
   * Sends one operation under /icsapis/agent/v1/vfs/ with the config, path and encoding as header
   * name-value pairs; body and encoding may be null.
   */
  private static TestServer.Reply call(String method, String op, String path, String acceptEncoding, byte[] body)
    throws Exception {
    return TestServer.call(method, "/icsapis/agent/v1/vfs/" + op, "application/octet-stream", body,
      "vfsconfig", CONFIG, "filepath", path, "Accept-Encoding", acceptEncoding);
  }

  /**
   * Asserts the status and returns the body text, so a call and its check fit on one line.
   */
  private static String reply(TestServer.Reply reply, int status) {
    assertEquals(status, reply.status);
    return reply.text();
  }
}

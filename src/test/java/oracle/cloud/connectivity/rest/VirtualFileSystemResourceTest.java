package oracle.cloud.connectivity.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import oracle.cloud.connectivity.TestServer;

import org.junit.Test;

public class VirtualFileSystemResourceTest {

  private static final String CONFIG = Base64.getEncoder().encodeToString("{}".getBytes(StandardCharsets.UTF_8));

  /** Job 11: a file is uploaded, read back gzip encoded, checked, summed, located and deleted. */
  @Test
  public void uploadsDownloadsChecksAndDeletesAFile() throws Exception {
    String path = "flows/" + UUID.randomUUID() + "/payload.txt";
    byte[] content = "hello virtual file system".getBytes(StandardCharsets.UTF_8);

    assertEquals(path, reply(call("POST", "upload", path, null, content), 200));
    assertTrue(new File(System.getProperty("vfs.root"), path).isFile());

    HttpURLConnection download = call("GET", "download", path, "gzip", null);
    assertEquals(200, download.getResponseCode());
    assertEquals("gzip", download.getHeaderField("Content-Encoding"));
    assertArrayEquals(content, read(new GZIPInputStream(download.getInputStream())));
    HttpURLConnection plain = call("GET", "download", path, null, null);
    assertArrayEquals(content, read(plain.getInputStream()));

    assertEquals("true", reply(call("GET", "exists", path, null, null), 200));
    assertEquals("a4d47e1b2ebd5d64d3cc20a4199478bc", reply(call("GET", "checksum", path, null, null), 200));
    assertEquals(path, reply(call("GET", "logicalpath", path, null, null), 200));
    assertEquals("true", reply(call("DELETE", "delete", path, null, null), 200));
    assertEquals("false", reply(call("GET", "exists", path, null, null), 200));
  }

  /** A path that leaves the root is refused by every call; an unknown file neither exists nor deletes. */
  @Test
  public void refusesPathsOutsideTheRootAndUnknownFiles() throws Exception {
    for (String op : new String[] { "upload", "download", "exists", "delete", "checksum", "logicalpath" }) {
      String method = op.equals("upload") ? "POST" : op.equals("delete") ? "DELETE" : "GET";
      String error = reply(call(method, op, "../outside.txt", null, op.equals("upload") ? new byte[] { 1 } : null), 500);
      assertTrue(error, error.contains("not a file of the virtual file system"));
    }
    assertTrue(!new File(new File(System.getProperty("vfs.root")).getParentFile(), "outside.txt").exists());
    assertEquals("false", reply(call("GET", "exists", "no/such/file.txt", null, null), 200));
    assertEquals("false", reply(call("DELETE", "delete", "no/such/file.txt", null, null), 200));
  }

  private static HttpURLConnection call(String method, String op, String path, String acceptEncoding, byte[] body)
    throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(TestServer.start() + "/icsapis/agent/v1/vfs/" + op).openConnection();
    con.setRequestMethod(method);
    con.setRequestProperty("vfsconfig", CONFIG);
    con.setRequestProperty("filepath", path);
    if (acceptEncoding != null) {
      con.setRequestProperty("Accept-Encoding", acceptEncoding);
    }
    if (body != null) {
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", "application/octet-stream");
      try (OutputStream out = con.getOutputStream()) {
        out.write(body);
      }
    }
    return con;
  }

  private static String reply(HttpURLConnection con, int status) throws Exception {
    assertEquals(status, con.getResponseCode());
    return new String(read(status < 400 ? con.getInputStream() : con.getErrorStream()), StandardCharsets.UTF_8);
  }

  private static byte[] read(InputStream in) throws Exception {
    try (InputStream is = in) {
      return is.readAllBytes();
    }
  }
}

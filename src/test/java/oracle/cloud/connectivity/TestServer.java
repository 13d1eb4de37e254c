package oracle.cloud.connectivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the web application (src/main/webapp/WEB-INF/web.xml) once per test JVM in an embedded
 * Jetty on a free local port, with its data in a fresh folder, and makes HTTP calls to it. Also
 * builds the zip archives that the tests upload or leave for the program to find.
 */
public final class TestServer {

  private static String baseURL;

  private TestServer() {
  }

  /** The base URL of the running program, e.g. http://localhost:12345 (no trailing slash). */
  public static synchronized String start() throws Exception {
    if (baseURL == null) {
      String data = Files.createTempDirectory("connectivity-test").toString();
      System.setProperty("connectivity.data.dir", data);
      System.setProperty("cpi.agent.data.dir", data + "/agent-runtime");
      System.setProperty("vfs.root", data + "/vfs");
      if (new java.io.File("").getAbsolutePath().contains("/tmp/")) {
        // outside the agent the adapter scan skips descriptors under a /tmp/ folder, which would
        // hide the test plug-in of a checkout there; the agent's setting lets the scan take it
        System.setProperty("cloud.cpi.agent.home", data);
      }
      Server server = new Server();
      ServerConnector connector = new ServerConnector(server);
      connector.setHost("localhost");
      connector.setPort(0);
      server.addConnector(connector);
      WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
      webapp.setParentLoaderPriority(true);
      server.setHandler(webapp);
      server.start();
      baseURL = "http://localhost:" + connector.getLocalPort();
      System.setProperty("cloud.adapter.baseURL", baseURL);
    }
    return baseURL;
  }

  /** The answer of one HTTP call: status, body and the connection for headers. */
  public static final class Reply {
    public final int status;
    public final byte[] body;
    public final HttpURLConnection connection;

    Reply(int status, byte[] body, HttpURLConnection connection) {
      this.status = status;
      this.body = body;
      this.connection = connection;
    }

    public String text() {
      return new String(body, StandardCharsets.UTF_8);
    }
  }

  /**
   * Calls path (relative to the base URL) with the method, an optional body and content type, and
   * the request headers given as name, value pairs (a null value sends no header).
   */
  public static Reply call(String method, String path, String contentType, byte[] body, String... headers)
    throws Exception {
    HttpURLConnection con = (HttpURLConnection)new URL(start() + path).openConnection();
    con.setInstanceFollowRedirects(false);
    con.setRequestMethod(method);
    con.setRequestProperty("Accept", "application/json, */*;q=0.5");
    for (int i = 0; i < headers.length; i += 2) {
      if (headers[i + 1] != null) {
        con.setRequestProperty(headers[i], headers[i + 1]);
      }
    }
    if (body != null) {
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", contentType);
      try (OutputStream out = con.getOutputStream()) {
        out.write(body);
      }
    }
    int status = con.getResponseCode();
    InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
    return new Reply(status, in == null ? new byte[0] : readAll(in), con);
  }

  public static Reply get(String path) throws Exception {
    return call("GET", path, null, null);
  }

  /** Sends the JSON text with the method. */
  public static Reply send(String method, String path, String json) throws Exception {
    return call(method, path, "application/json", json.getBytes(StandardCharsets.UTF_8));
  }

  /** A zip of name, content (byte[]) pairs. */
  public static byte[] zip(Object... entries) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (int i = 0; i < entries.length; i += 2) {
        zip.putNextEntry(new ZipEntry((String)entries[i]));
        zip.write((byte[])entries[i + 1]);
        zip.closeEntry();
      }
    }
    return bytes.toByteArray();
  }

  private static byte[] readAll(InputStream in) throws IOException {
    try (InputStream is = in) {
      return is.readAllBytes();
    }
  }
}

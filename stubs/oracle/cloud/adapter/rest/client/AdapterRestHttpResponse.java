// Stand-in for outside code that is not available here (adapter runtime), written from the project's callers.
package oracle.cloud.adapter.rest.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.MultivaluedMap;

/**
 * The answer to an AdapterRestHttpClient request. The body is read in full when the answer
 * arrives, as the server sent it (not decompressed; see RESTCommonUtil.decodeContentIfRequired).
 */
public class AdapterRestHttpResponse {

  private final String url;
  private final int status;
  private final String reason;
  private final MultivaluedMap<String, String> headers;
  private final byte[] body;

  AdapterRestHttpResponse(String url, int status, String reason,
                          MultivaluedMap<String, String> headers, byte[] body) {
    this.url = url;
    this.status = status;
    this.reason = reason;
    this.headers = headers;
    this.body = body;
  }

  public int getStatus() {
    return status;
  }

  /**
   * The response headers; names are matched ignoring case.
   */
  public MultivaluedMap<String, String> getStringHeaders() {
    return headers;
  }

  /**
   * The body as a String (in the charset the Content-Type names, else UTF-8), a byte[] or an
   * InputStream.
   */
  public <T> T readEntity(Class<T> type) {
    if (type == String.class) {
      return type.cast(new String(body, charset()));
    }
    if (type == byte[].class) {
      return type.cast(body);
    }
    if (type == InputStream.class) {
      return type.cast(new ByteArrayInputStream(body));
    }
    throw new IllegalArgumentException("Cannot read the response body as " + type.getName());
  }

  /**
   * Nothing is left open: the body was read when the response arrived.
   */
  public void close() {
  }

  private Charset charset() {
    String contentType = headers.getFirst("Content-Type");
    if (contentType != null) {
      for (String part : contentType.split(";")) {
        part = part.trim();
        if (part.toLowerCase().startsWith("charset=")) {
          try {
            return Charset.forName(part.substring(8).replace("\"", "").trim());
          } catch (IllegalArgumentException e) {
            break;
          }
        }
      }
    }
    return StandardCharsets.UTF_8;
  }

  @Override
  public String toString() {
    return "AdapterRestHttpResponse[" + status + " " + reason + ", " + url + "]";
  }
}

// Stand-in for outside code that is not available here (adapter runtime), written from the project's callers.
package oracle.cloud.adapter.rest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import oracle.cloud.adapter.rest.client.AdapterRestHttpResponse;

/**
 * Query strings and response bodies.
 */
public class RESTCommonUtil {

  /**
   * The parameters of a query string or form body ("a=1&b=x%20y"), decoded, in their order. A
   * parameter without "=" gets "". Null or empty gives an empty map. The map may be changed.
   */
  public static Map<String, String> toMap(String query) {
    Map<String, String> map = new LinkedHashMap<String, String>();
    if (query == null || query.isEmpty()) {
      return map;
    }
    for (String param : query.split("&")) {
      if (param.isEmpty()) {
        continue;
      }
      int eq = param.indexOf('=');
      String name = eq < 0 ? param : param.substring(0, eq);
      String value = eq < 0 ? "" : param.substring(eq + 1);
      map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
    return map;
  }

  /**
   * The reverse of toMap: "name=value" pairs in the map's order, encoded, joined by "&"; a null
   * value gives "name=". The characters of placeholders ("$", "{", "}", as in "${auth_code}") are
   * left as they are, so the placeholders can still be replaced in the result.
   */
  public static String toQueryString(Map<String, String> params) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> param : params.entrySet()) {
      if (sb.length() > 0) {
        sb.append('&');
      }
      sb.append(encode(param.getKey())).append('=');
      if (param.getValue() != null) {
        sb.append(encode(param.getValue()));
      }
    }
    return sb.toString();
  }

  private static String encode(String text) {
    return URLEncoder.encode(text, StandardCharsets.UTF_8)
      .replace("%24", "$").replace("%7B", "{").replace("%7D", "}");
  }

  /**
   * The response body, uncompressed when its Content-Encoding is gzip or deflate.
   */
  public static InputStream decodeContentIfRequired(AdapterRestHttpResponse response) throws IOException {
    InputStream in = response.readEntity(InputStream.class);
    String encoding = response.getStringHeaders().getFirst("Content-Encoding");
    if (encoding == null) {
      return in;
    }
    encoding = encoding.trim().toLowerCase();
    if (encoding.equals("gzip") || encoding.equals("x-gzip")) {
      return new GZIPInputStream(in);
    }
    if (encoding.equals("deflate")) {
      return new InflaterInputStream(in);
    }
    return in;
  }
}

package oracle.cloud.security.oauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * An OAuth provider stand-in on a free localhost port, for the tests. /authorize sends the browser
 * back to redirect_uri with the state and the code "C-" + client_id. /token needs a client (form
 * client_id or Basic header, else 401), and answers the tokens "AT-" and "RT-" + the grant's subject:
 * the code, the refresh token, or the client id (400 when that is empty or a value still holds a
 * ${...} placeholder); for a client id starting with "form-" form-encoded, the access token last.
 */
public final class ProviderStandIn {

  private static HttpServer server;

  private ProviderStandIn() {
  }

  /** The base URL, e.g. http://localhost:12345 (started once per JVM). */
  public static synchronized String url() throws IOException {
    if (server == null) {
      server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      server.createContext("/authorize", ProviderStandIn::authorize);
      server.createContext("/token", ProviderStandIn::token);
      server.start();
    }
    return "http://localhost:" + server.getAddress().getPort();
  }

  private static void authorize(HttpExchange ex) throws IOException {
    Map<String, String> q = form(ex.getRequestURI().getRawQuery());
    ex.getResponseHeaders().set("Location", q.get("redirect_uri") + "?code=" + enc("C-" + q.get("client_id")) +
                                "&state=" + enc(q.get("state")));
    ex.sendResponseHeaders(302, -1);
    ex.close();
  }

  private static void token(HttpExchange ex) throws IOException {
    Map<String, String> f = form(ex.getRequestURI().getRawQuery());
    f.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
    String client = basicUser(ex.getRequestHeaders().getFirst("Authorization"));
    if (client == null) {
      client = f.get("client_id");
    }
    if (client == null || client.isEmpty()) {
      reply(ex, 401, "{\"error\":\"invalid_client\"}");
      return;
    }
    String grant = f.get("grant_type");
    String subject = "authorization_code".equals(grant) ? f.get("code") :
      "refresh_token".equals(grant) ? f.get("refresh_token") : client;
    if (subject == null || subject.isEmpty() || f.values().stream().anyMatch(v -> v.contains("${"))) {
      reply(ex, 400, "{\"error\":\"invalid_request\"}");
      return;
    }
    if (client.startsWith("form-")) {
      reply(ex, 200, "token_type=Bearer&access_token=AT-" + subject);
      return;
    }
    reply(ex, 200, "{\"access_token\":\"AT-" + subject + "\",\"refresh_token\":\"RT-" + subject +
          "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
  }

  /** Answers the exchange with the JSON (else form-encoded) text and the status. */
  public static void reply(HttpExchange ex, int status, String json) throws IOException {
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", json.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
    ex.sendResponseHeaders(status, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  /** name=value pairs joined by '&', values URL-decoded. */
  public static Map<String, String> form(String text) {
    Map<String, String> map = new HashMap<String, String>();
    for (String pair : text == null ? new String[0] : text.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return map;
  }

  /** The user name of a Basic Authorization header; null for another or none. */
  public static String basicUser(String authorization) {
    if (authorization == null || !authorization.startsWith("Basic ")) {
      return null;
    }
    return new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":")[0];
  }

  public static String enc(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }
}

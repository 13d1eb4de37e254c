package oracle.cloud.connectivity.ccs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static oracle.cloud.security.oauth.ProviderStandIn.basicUser;
import static oracle.cloud.security.oauth.ProviderStandIn.form;
import static oracle.cloud.security.oauth.ProviderStandIn.reply;

/**
 * An app definition catalogue stand-in on a free localhost port, for the tests. /token issues the
 * token "AT-" + client (client credentials, Basic header); every other call needs "Bearer AT-"
 * + CLIENT, else 401 with an error JSON. The API lives under /ssi/v1/: appdefinitions lists the
 * definitions the test put in DEFINITIONS for the asked catalog, with their icon and test calls;
 * appinstances finds the instance of a definition (404 error JSON for one without an auth type)
 * and echoes what it is given; accounts keeps what it is given under "acc-" + name.
 */
final class CatalogueStandIn {

  static final String CLIENT = "ccs-client";
  /** id -> {catalog, state, type, authType (null: no instance), title} */
  static final Map<String, String[]> DEFINITIONS = new ConcurrentHashMap<String, String[]>();
  static final Map<String, ObjectNode> ACCOUNTS = new ConcurrentHashMap<String, ObjectNode>();
  /** "METHOD path?query" of every call, in order. */
  static final List<String> REQUESTS = new CopyOnWriteArrayList<String>();

  private static final ObjectMapper JSON = new ObjectMapper();
  private static HttpServer server;

  private CatalogueStandIn() {
  }

  /** The base URL, e.g. http://localhost:12345 (started once per JVM). */
  static synchronized String url() throws IOException {
    if (server == null) {
      server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      server.createContext("/", CatalogueStandIn::handle);
      server.start();
    }
    return "http://localhost:" + server.getAddress().getPort();
  }

  private static void handle(HttpExchange ex) throws IOException {
    String method = ex.getRequestMethod();
    String path = ex.getRequestURI().getPath();
    Map<String, String> q = form(ex.getRequestURI().getRawQuery());
    byte[] body = ex.getRequestBody().readAllBytes();
    REQUESTS.add(method + " " + path + (q.isEmpty() ? "" : "?" + ex.getRequestURI().getRawQuery()));
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    if (path.equals("/token")) {
      reply(ex, 200, "{\"access_token\":\"AT-" + basicUser(auth) + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
      return;
    }
    if (!("Bearer AT-" + CLIENT).equals(auth)) {
      reply(ex, 401, error("401", "invalid token"));
      return;
    }
    String[] seg = path.substring("/ssi/v1/".length()).split("/");
    String[] def = DEFINITIONS.get(seg.length > 1 ? seg[1] : String.valueOf(q.get("appDefinitionId")));
    if (seg[0].equals("appdefinitions") && seg.length == 1) {
      StringBuilder items = new StringBuilder();
      for (Map.Entry<String, String[]> e : DEFINITIONS.entrySet()) {
        String[] d = e.getValue();
        if (d[0].equals(q.get("catalog"))) {
          items.append(items.length() == 0 ? "" : ",").append("{\"id\":\"").append(e.getKey()).append("\",\"catalog\":\"")
            .append(d[0]).append("\",\"state\":\"").append(d[1]).append("\",\"type\":\"").append(d[2])
            .append("\",\"title\":\"").append(d[4]).append("\",\"version\":{\"major\":2},\"baseURL\":\"x\"}");
        }
      }
      reply(ex, 200, "{\"items\":[" + items + "]}");
    } else if (seg[0].equals("appdefinitions") && seg[2].equals("icon")) {
      reply(ex, 200, "{\"icon\":\"" + seg[1] + "-" + q.get("width") + "\"}");
    } else if (seg[0].equals("appdefinitions")) { // test
      boolean known = def != null && ACCOUNTS.containsKey(String.valueOf(q.get("accountId")));
      reply(ex, known ? 200 : 400, known ? "{}" : error("SSI-400", "no account " + q.get("accountId")));
    } else if (seg[0].equals("appinstances") && method.equals("GET") && seg.length == 1) {
      if (def == null || def[3] == null) {
        reply(ex, 404, error("SSI-404", "no app instance of " + q.get("appDefinitionId")));
      } else {
        reply(ex, 200, "{\"items\":[{\"id\":\"inst-" + q.get("appDefinitionId") + "\",\"title\":\"" + def[4] +
              "\",\"authType\":\"" + def[3] + "\"}]}");
      }
    } else if (seg[0].equals("appinstances")) { // POST or PUT: echo, named by its title or id
      ObjectNode node = (ObjectNode)JSON.readTree(body);
      node.put("id", seg.length > 1 ? seg[1] : "inst-" + node.path("title").asText());
      reply(ex, 200, node.toString());
    } else { // accounts
      String id = seg.length > 1 ? seg[1] : null;
      if (method.equals("POST") || method.equals("PUT")) {
        ObjectNode node = (ObjectNode)JSON.readTree(body);
        id = id != null ? id : "acc-" + node.path("name").asText();
        node.put("accountId", id);
        ACCOUNTS.put(id, node);
      }
      ObjectNode account = ACCOUNTS.get(id);
      if (account == null) {
        reply(ex, 404, error("SSI-404", "no account " + id));
        return;
      }
      if (method.equals("DELETE")) {
        ACCOUNTS.remove(id);
      }
      reply(ex, 200, account.toString());
    }
  }

  static String error(String code, String message) {
    return "{\"error\":{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}}";
  }
}

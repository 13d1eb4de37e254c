// Stand-in for outside code that is not available here (adapter runtime), written from the project's callers.
package oracle.cloud.adapter.rest.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.AbstractMultivaluedMap;
import javax.ws.rs.core.MultivaluedMap;

import oracle.cloud.connectivity.services.ConnectivityServiceException;

/**
 * Sends requests over HTTP(S) with java.net.HttpURLConnection. Answers of any status are
 * returned; only a request that cannot be made at all fails.
 */
public class AdapterRestHttpClient {

  private static final Logger defaultLogger = Logger.getLogger(AdapterRestHttpClient.class.getName());

  private final Map<String, Object> properties;
  private final Logger logger;

  AdapterRestHttpClient(Map<String, Object> properties, Logger logger) {
    this.properties = properties;
    this.logger = logger != null ? logger : defaultLogger;
  }

  public AdapterRestHttpResponse execute(AdapterRestHttpRequest request) throws ConnectivityServiceException {
    String target = request.getUrl();
    try {
      target = withQuery(target, request.getQueryParams());
      URL url = new URL(target);
      Proxy proxy = proxyFor(url);
      HttpURLConnection conn =
        (HttpURLConnection) (proxy != null ? url.openConnection(proxy) : url.openConnection());
      conn.setRequestMethod(request.getMethod());
      for (Map.Entry<String, List<String>> header : request.getHeaders().entrySet()) {
        for (String value : header.getValue()) {
          conn.addRequestProperty(header.getKey(), value);
        }
      }
      if ("POST".equals(request.getMethod()) || "PUT".equals(request.getMethod())) {
        Object entity = request.getEntity();
        if (entity instanceof MultivaluedMap && conn.getRequestProperty("Content-Type") == null) {
          conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        }
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
          out.write(entityBytes(entity));
        }
      }
      logger.log(Level.FINE, "{0} {1}", new Object[] { request.getMethod(), url });
      int status = conn.getResponseCode();
      byte[] body;
      try (InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
        body = in == null ? new byte[0] : in.readAllBytes();
      }
      MultivaluedMap<String, String> headers =
        new AbstractMultivaluedMap<String, String>(new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER)) { };
      for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
        if (header.getKey() != null) {
          headers.addAll(header.getKey(), header.getValue());
        }
      }
      logger.log(Level.FINE, "Status {0}", status);
      return new AdapterRestHttpResponse(target, status, conn.getResponseMessage(), headers, body);
    } catch (IOException e) {
      throw new ConnectivityServiceException("HTTP " + request.getMethod() + " " + target + " failed: " + e, e);
    }
  }

  private static String withQuery(String url, MultivaluedMap<String, String> params) {
    if (params.isEmpty()) {
      return url;
    }
    StringBuilder sb = new StringBuilder(url).append(url.indexOf('?') < 0 ? '?' : '&');
    sb.append(formEncode(params));
    return sb.toString();
  }

  private static String formEncode(MultivaluedMap<?, ?> params) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<?, ? extends List<?>> param : params.entrySet()) {
      for (Object value : param.getValue()) {
        if (sb.length() > 0) {
          sb.append('&');
        }
        sb.append(URLEncoder.encode(String.valueOf(param.getKey()), StandardCharsets.UTF_8)).append('=');
        sb.append(value == null ? "" : URLEncoder.encode(value.toString(), StandardCharsets.UTF_8));
      }
    }
    return sb.toString();
  }

  private static byte[] entityBytes(Object entity) {
    if (entity == null) {
      return new byte[0];
    }
    if (entity instanceof byte[]) {
      return (byte[]) entity;
    }
    if (entity instanceof MultivaluedMap) {
      return formEncode((MultivaluedMap<?, ?>) entity).getBytes(StandardCharsets.UTF_8);
    }
    return entity.toString().getBytes(StandardCharsets.UTF_8);
  }

  /**
   * The proxy the connection properties ask for: with useProxy=true, httpsProxyHost/httpsProxyPort
   * for an https URL when set, else proxyHost/proxyPort.
   */
  private Proxy proxyFor(URL url) {
    if (properties == null || !"true".equalsIgnoreCase(String.valueOf(properties.get("useProxy")))) {
      return null;
    }
    Object host = null;
    Object port = null;
    if ("https".equalsIgnoreCase(url.getProtocol()) && properties.get("httpsProxyHost") != null) {
      host = properties.get("httpsProxyHost");
      port = properties.get("httpsProxyPort");
    } else {
      host = properties.get("proxyHost");
      port = properties.get("proxyPort");
    }
    if (host == null || host.toString().trim().isEmpty()) {
      return null;
    }
    int portNumber = port == null || port.toString().trim().isEmpty() ? 80 : Integer.parseInt(port.toString().trim());
    return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host.toString().trim(), portNumber));
  }
}

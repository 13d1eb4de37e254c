// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.impl.util.rest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import oracle.cloud.adapter.rest.client.AdapterRestHttpClientFactory;
import oracle.cloud.adapter.rest.client.AdapterRestHttpRequest;
import oracle.cloud.adapter.rest.client.AdapterRestHttpResponse;
import oracle.cloud.connectivity.services.ConnectivityServiceException;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;

/**
 * Plain REST calls over HTTP(S). The invoke*Request methods answer the response body of a 2xx
 * answer; any other answer fails with a ConnectivityServiceException whose ErrorDetail code is the
 * HTTP status (e.g. "404").
 */
public class RESTHelper {

  private static final Logger logger = Logger.getLogger(RESTHelper.class.getName());

  public static InputStream invokeGetRequest(String url, Map<String, String> headers,
                                             MultivaluedMap<String, String> queryParams,
                                             MediaType mediaType) throws ConnectivityServiceException {
    return invoke("GET", url, null, headers, queryParams, mediaType);
  }

  public static InputStream invokePostRequest(String url, byte[] content, Map<String, String> headers,
                                              MultivaluedMap<String, String> queryParams,
                                              MediaType mediaType) throws ConnectivityServiceException {
    return invoke("POST", url, content, headers, queryParams, mediaType);
  }

  public static InputStream invokePutRequest(String url, byte[] content, Map<String, String> headers,
                                             MultivaluedMap<String, String> queryParams,
                                             MediaType mediaType) throws ConnectivityServiceException {
    return invoke("PUT", url, content, headers, queryParams, mediaType);
  }

  public static void invokeDeleteRequest(String url, Map<String, String> headers,
                                         MediaType mediaType) throws ConnectivityServiceException {
    invoke("DELETE", url, null, headers, null, mediaType);
  }

  /**
   * A GET whose answer is returned whatever its status.
   */
  public static AdapterRestHttpResponse invokeGet(URL url, Map<String, String> headers,
                                                  MultivaluedMap<String, String> queryParams,
                                                  MediaType mediaType) throws ConnectivityServiceException {
    AdapterRestHttpRequest.Builder builder = new AdapterRestHttpRequest.Builder().url(url.toString()).get();
    if (headers != null) {
      for (Map.Entry<String, String> header : headers.entrySet()) {
        builder.header(header.getKey(), header.getValue());
      }
    }
    if (mediaType != null) {
      builder.header("Accept", mediaType.toString());
    }
    if (queryParams != null) {
      for (Map.Entry<String, List<String>> param : queryParams.entrySet()) {
        builder.queryParam(param.getKey(), param.getValue());
      }
    }
    return new AdapterRestHttpClientFactory().getAdapterRestHttpClient().execute(builder.build());
  }

  private static InputStream invoke(String method, String url, byte[] content, Map<String, String> headers,
                                    MultivaluedMap<String, String> queryParams,
                                    MediaType mediaType) throws ConnectivityServiceException {
    String target = url + queryString(url, queryParams);
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(target).openConnection();
      conn.setRequestMethod(method);
      if (headers != null) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
          conn.setRequestProperty(header.getKey(), header.getValue());
        }
      }
      if (mediaType != null) {
        conn.setRequestProperty("Accept", mediaType.toString());
      }
      if (content != null) {
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
          out.write(content);
        }
      }
      logger.log(Level.FINE, "{0} {1}", new Object[] { method, url });
      int status = conn.getResponseCode();
      if (status < 200 || status > 299) {
        String body = "";
        try (InputStream err = conn.getErrorStream()) {
          if (err != null) {
            body = new String(err.readAllBytes(), "UTF-8");
          }
        }
        String message = method + " " + url + " failed: HTTP " + status + " " + conn.getResponseMessage()
          + (body.isEmpty() ? "" : ": " + body);
        throw new ConnectivityServiceException(new ErrorDetail(message, String.valueOf(status)));
      }
      try (InputStream in = conn.getInputStream()) {
        return new ByteArrayInputStream(in.readAllBytes());
      }
    } catch (IOException e) {
      throw new ConnectivityServiceException(method + " " + url + " failed: " + e.getMessage(), e);
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  private static String queryString(String url, MultivaluedMap<String, String> queryParams) throws ConnectivityServiceException {
    if (queryParams == null || queryParams.isEmpty()) {
      return "";
    }
    StringBuilder sb = new StringBuilder(url.contains("?") ? "&" : "?");
    try {
      for (Map.Entry<String, List<String>> param : queryParams.entrySet()) {
        for (String value : param.getValue()) {
          if (sb.length() > 1) {
            sb.append('&');
          }
          sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
      }
    } catch (UnsupportedEncodingException e) {
      throw new ConnectivityServiceException(e);
    }
    return sb.toString();
  }
}

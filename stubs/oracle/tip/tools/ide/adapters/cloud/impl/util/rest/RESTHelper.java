// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.impl.util.rest;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import oracle.cloud.adapter.rest.client.AdapterRestHttpClientFactory;
import oracle.cloud.adapter.rest.client.AdapterRestHttpRequest;
import oracle.cloud.adapter.rest.client.AdapterRestHttpResponse;
import oracle.cloud.connectivity.services.ConnectivityServiceException;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;

/**
 * Plain REST calls over HTTP(S), made with AdapterRestHttpClient. The invoke*Request methods
 * answer the response body of a 2xx answer; any other answer fails with a
 * ConnectivityServiceException whose ErrorDetail code is the HTTP status (e.g. "404").
 */
public class RESTHelper {

  public static InputStream invokeGetRequest(String url, Map<String, String> headers,
                                             MultivaluedMap<String, String> queryParams,
                                             MediaType mediaType) throws ConnectivityServiceException {
    return invoke("GET", url, request(url, headers, queryParams, mediaType).get());
  }

  public static InputStream invokePostRequest(String url, byte[] content, Map<String, String> headers,
                                              MultivaluedMap<String, String> queryParams,
                                              MediaType mediaType) throws ConnectivityServiceException {
    return invoke("POST", url, request(url, headers, queryParams, mediaType).post(content));
  }

  public static InputStream invokePutRequest(String url, byte[] content, Map<String, String> headers,
                                             MultivaluedMap<String, String> queryParams,
                                             MediaType mediaType) throws ConnectivityServiceException {
    return invoke("PUT", url, request(url, headers, queryParams, mediaType).put(content));
  }

  public static void invokeDeleteRequest(String url, Map<String, String> headers,
                                         MediaType mediaType) throws ConnectivityServiceException {
    invoke("DELETE", url, request(url, headers, null, mediaType).delete());
  }

  /**
   * A GET whose answer is returned whatever its status.
   */
  public static AdapterRestHttpResponse invokeGet(URL url, Map<String, String> headers,
                                                  MultivaluedMap<String, String> queryParams,
                                                  MediaType mediaType) throws ConnectivityServiceException {
    return execute(request(url.toString(), headers, queryParams, mediaType).get());
  }

  /**
   * A request to the URL with the headers, an Accept header of the media type and the query
   * parameters.
   */
  private static AdapterRestHttpRequest.Builder request(String url, Map<String, String> headers,
                                                        MultivaluedMap<String, String> queryParams,
                                                        MediaType mediaType) {
    AdapterRestHttpRequest.Builder builder = new AdapterRestHttpRequest.Builder().url(url);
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
    return builder;
  }

  private static AdapterRestHttpResponse execute(AdapterRestHttpRequest.Builder builder) throws ConnectivityServiceException {
    return new AdapterRestHttpClientFactory().getAdapterRestHttpClient().execute(builder.build());
  }

  /**
   * The body of a 2xx answer; any other answer fails with the status as error code.
   */
  private static InputStream invoke(String method, String url,
                                    AdapterRestHttpRequest.Builder builder) throws ConnectivityServiceException {
    AdapterRestHttpResponse response = execute(builder);
    int status = response.getStatus();
    if (status < 200 || status > 299) {
      String body = response.readEntity(String.class);
      String message = method + " " + url + " failed: HTTP " + status + (body.isEmpty() ? "" : ": " + body);
      throw new ConnectivityServiceException(new ErrorDetail(message, String.valueOf(status)));
    }
    return response.readEntity(InputStream.class);
  }
}

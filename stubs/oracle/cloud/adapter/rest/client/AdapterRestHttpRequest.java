// Stand-in for outside code that is not available here (adapter runtime), written from the project's callers.
package oracle.cloud.adapter.rest.client;

import java.util.List;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

/**
 * An HTTP request for AdapterRestHttpClient, made with its Builder. A request is a GET unless
 * post(), put() or delete() was called.
 */
public class AdapterRestHttpRequest {

  private final String url;
  private final String method;
  private final Object entity;
  private final MultivaluedMap<String, String> headers;
  private final MultivaluedMap<String, String> queryParams;

  private AdapterRestHttpRequest(Builder builder) {
    this.url = builder.url;
    this.method = builder.method;
    this.entity = builder.entity;
    this.headers = new MultivaluedHashMap<String, String>(builder.headers);
    this.queryParams = new MultivaluedHashMap<String, String>(builder.queryParams);
  }

  String getUrl() {
    return url;
  }

  String getMethod() {
    return method;
  }

  Object getEntity() {
    return entity;
  }

  MultivaluedMap<String, String> getHeaders() {
    return headers;
  }

  MultivaluedMap<String, String> getQueryParams() {
    return queryParams;
  }

  public static class Builder {

    private String url;
    private String method = "GET";
    private Object entity;
    private final MultivaluedMap<String, String> headers = new MultivaluedHashMap<String, String>();
    private final MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<String, String>();

    public Builder url(String url) {
      this.url = url;
      return this;
    }

    public Builder get() {
      this.method = "GET";
      this.entity = null;
      return this;
    }

    /**
     * A POST with the given body: a MultivaluedMap is sent as an HTML form, a byte[] as it is,
     * anything else as its string form (UTF-8); null sends an empty body.
     */
    public Builder post(Object entity) {
      this.method = "POST";
      this.entity = entity;
      return this;
    }

    /**
     * A PUT with the given body, sent as post sends it.
     */
    public Builder put(Object entity) {
      this.method = "PUT";
      this.entity = entity;
      return this;
    }

    public Builder delete() {
      this.method = "DELETE";
      this.entity = null;
      return this;
    }

    public Builder header(String name, String value) {
      headers.add(name, value);
      return this;
    }

    public Builder queryParam(String name, List<String> values) {
      if (values != null) {
        for (String value : values) {
          queryParams.add(name, value);
        }
      }
      return this;
    }

    public AdapterRestHttpRequest build() {
      return new AdapterRestHttpRequest(this);
    }
  }
}

// Stand-in for outside code that is not available here (adapter runtime), written from the project's callers.
package oracle.cloud.adapter.rest.client;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class AdapterRestHttpClientFactory {

  public AdapterRestHttpClient getAdapterRestHttpClient() {
    return getAdapterRestHttpClient(new HashMap<String, Object>(), null);
  }

  /**
   * A client for a connection: its properties (e.g. the proxy settings useProxy, proxyHost,
   * proxyPort, httpsProxyHost, httpsProxyPort) and the logger to log to (null for the client's own).
   */
  public AdapterRestHttpClient getAdapterRestHttpClient(Map<String, Object> properties, Logger logger) {
    return new AdapterRestHttpClient(properties, logger);
  }
}

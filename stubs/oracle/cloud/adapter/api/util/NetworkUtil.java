// Stand-in for outside code that is not available here (adapter runtime), written from the project's callers.
package oracle.cloud.adapter.api.util;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

/**
 * Network settings of adapter connections.
 */
public class NetworkUtil {

  /**
   * Adds the JVM's proxy settings (system properties http.proxyHost, http.proxyPort,
   * https.proxyHost, https.proxyPort) to connection properties that do not say whether to use a
   * proxy: useProxy=true with proxyHost/proxyPort and httpsProxyHost/httpsProxyPort. Properties
   * already set are kept; without a JVM proxy nothing changes.
   */
  public static void updateConnectionProperties(Properties props) {
    String httpHost = System.getProperty("http.proxyHost");
    String httpsHost = System.getProperty("https.proxyHost");
    if (props.getProperty("useProxy") != null || (httpHost == null && httpsHost == null)) {
      return;
    }
    props.setProperty("useProxy", "true");
    if (httpHost != null && props.getProperty("proxyHost") == null) {
      props.setProperty("proxyHost", httpHost);
      props.setProperty("proxyPort", System.getProperty("http.proxyPort", "80"));
    }
    if (httpsHost != null && props.getProperty("httpsProxyHost") == null) {
      props.setProperty("httpsProxyHost", httpsHost);
      props.setProperty("httpsProxyPort", System.getProperty("https.proxyPort", "443"));
    }
  }

  /**
   * Opens a connection with the JDK's handler for the URL's protocol (this server installs no
   * handler of its own for http and https).
   */
  public static URLConnection createConnectionWithSunHandler(URL url) throws IOException {
    return url.openConnection();
  }
}

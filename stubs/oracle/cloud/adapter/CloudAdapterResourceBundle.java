// Stand-in for outside code that is not available here (adapter runtime), written from the project's callers.
package oracle.cloud.adapter;

/**
 * The shared adapter bundle: the friendly names of the metadata download states, and the labels of
 * the connection properties every adapter gets (the proxy settings), for ${nls.<key>} tokens.
 */
public class CloudAdapterResourceBundle extends CloudAdapterResourceBundleBase {

  private static final Object[][] contents = {
    // CloudMetadataCacheService.DOWNLOAD_STATE names
    { "NOT_STARTED", "Not Started" },
    { "IN_PROGRESS", "In Progress" },
    { "DOWNLOAD_ERROR", "Download Error" },
    { "COMPLETE", "Complete" },
    // connection properties added to every adapter's connection
    { "useProxy", "Use Proxy" },
    { "proxyHost", "Proxy Host" },
    { "proxyPort", "Proxy Port" },
    { "httpsProxyHost", "HTTPS Proxy Host" },
    { "httpsProxyPort", "HTTPS Proxy Port" },
    { "onPremise", "On Premise" },
    { "securityPolicy", "Security Policy" }
  };

  @Override
  protected Object[][] getContents() {
    return contents;
  }
}

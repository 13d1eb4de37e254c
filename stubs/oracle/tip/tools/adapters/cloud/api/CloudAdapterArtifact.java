// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.adapters.cloud.api;

import java.net.URL;

/**
 * One artifact of a flow endpoint (a WSDL, JCA or other file) with its content.
 */
public class CloudAdapterArtifact {

  private final String keyName;
  private final String internalRefName;
  private final byte[] bytes;
  private final URL url;

  /**
   * @param keyName the key, a prefix and the artifact kind, e.g. "REQUEST_WSDL"
   * @param internalRefName the file name, e.g. "Orders.wsdl"
   * @param bytes the content
   * @param url where the file is, or null
   */
  public CloudAdapterArtifact(String keyName, String internalRefName, byte[] bytes, URL url) {
    this.keyName = keyName;
    this.internalRefName = internalRefName;
    this.bytes = bytes;
    this.url = url;
  }

  public String getKeyName() {
    return keyName;
  }

  public String getInternalRefName() {
    return internalRefName;
  }

  public byte[] getBytes() {
    return bytes;
  }

  public URL getUrl() {
    return url;
  }
}

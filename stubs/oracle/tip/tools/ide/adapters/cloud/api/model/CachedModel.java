// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.model;

import java.io.Serializable;

/**
 * A downloaded application model with when it was downloaded and the signature of the
 * connection properties it was downloaded with.
 */
public class CachedModel implements Serializable {

  private static final long serialVersionUID = 1L;

  private long lastModified;
  private String signature;
  private CloudApplicationModel model;

  public CachedModel() {
  }

  public CachedModel(CloudApplicationModel model, String signature) {
    this.model = model;
    this.signature = signature;
    this.lastModified = System.currentTimeMillis();
  }

  public long getLastModified() {
    return lastModified;
  }

  public void setLastModified(long lastModified) {
    this.lastModified = lastModified;
  }

  public String getSignature() {
    return signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  public CloudApplicationModel getModel() {
    return model;
  }

  public void setModel(CloudApplicationModel model) {
    this.model = model;
  }
}

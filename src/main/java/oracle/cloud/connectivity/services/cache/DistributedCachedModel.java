package oracle.cloud.connectivity.services.cache;

import java.io.Serializable;

/**
 * What a distributed metadata cache keeps for a key: when the metadata was downloaded and the
 * signature of the connection it was downloaded with.
 */
public class DistributedCachedModel implements Serializable {

  private static final long serialVersionUID = 1L;

  private long lastModified;

  private String signature;

  public void setLastModified(long lastModified) {
    this.lastModified = lastModified;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }
}

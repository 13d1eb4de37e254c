package oracle.cloud.connectivity.services;

/**
 * Runs a metadata download worker, on its own thread or on the caller's.
 */
public interface MetadataDownloadManager {

  public void download();
}

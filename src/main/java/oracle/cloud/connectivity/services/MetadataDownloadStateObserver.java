package oracle.cloud.connectivity.services;

/**
 * Told of every download state change of a metadata download.
 */
public interface MetadataDownloadStateObserver {

  public void downloadStateChanged(String key, CloudMetadataCacheService.DOWNLOAD_STATE state);
}

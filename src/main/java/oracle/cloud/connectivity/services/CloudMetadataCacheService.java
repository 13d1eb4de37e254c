package oracle.cloud.connectivity.services;

import oracle.cloud.connectivity.ApplicationInstance;
import oracle.tip.tools.ide.adapters.cloud.api.service.MetadataCacheService;

/**
 * Metadata cache with asynchronous download. downloadMetadata returns at once, and callers follow
 * progress through getMetadataDownloadState or getMetadataDownloadStatus. refreshMetadata reports
 * through the given observer. Locally persisted status is preferred, with a remote lookup only
 * when none is stored. clearCache empties the whole cache, while removeMetadata targets a single
 * instance by name. USE_BACKGROUND_DOWNLOADER is a context key rather than a method switch.
 */
public interface CloudMetadataCacheService extends MetadataCacheService {
	
	/**
	 * This constant can be used in the PersistencContext 
	 * to indicate if the background downloader should be used or not
	 */
	public static final String USE_BACKGROUND_DOWNLOADER = "useBackgroundDownloader";
	
	/**
	 * Metadata download states
	 */
	public enum DOWNLOAD_STATE {
		NOT_STARTED,
		IN_PROGRESS,
		DOWNLOAD_ERROR,
		COMPLETE
	}
	
	
	/**
	 * Initiates the download of metadata and returns immediately asynchronous mechanisms must be implemented to monitor the state and obtain the metadata once it is available.
	 * 
	 * @param applicationInstance
	 * @throws ConnectivityServiceException
	 */
	void downloadMetadata(ApplicationInstance applicationInstance) throws ConnectivityServiceException;
	
	/**
	 * Returns the current state of metadata download for an application instance
	 * 
	 * @param applicationInstance
	 * @throws ConnectivityServiceException
	 */
	DOWNLOAD_STATE getMetadataDownloadState(ApplicationInstance applicationInstance) throws ConnectivityServiceException;

	/**
	 * Removes metadata for an application instance from the cache.
	 * 
	 * @param applicationInstanceName
	 * @throws ConnectivityServiceException
	 */
	boolean removeMetadata(String applicationInstanceName) throws ConnectivityServiceException;
	
	/**
	 * Refresh metadata for an application instance.
	 * 
	 * @param applicationInstance
	 * @throws ConnectivityServiceException
	 */
	public void refreshMetadata(ApplicationInstance applicationInstance, MetadataDownloadStateObserver downloadObserver) throws ConnectivityServiceException;
	
	/**
	 * Check if metadata download is supported for an application instance
	 * 
	 * @param applicationInstance
	 * @return true or false indicating if metadata download is supported
	 * @throws ConnectivityServiceException
	 */
	public boolean hasMetadataCachingSupport(ApplicationInstance applicationInstance) throws ConnectivityServiceException;
	
	/**
	 * This method can be used to get the metadata download status of the application instance. 
	 * 
	 * This method only looks for the status in the locally persisted store if the status is available 
	 * returns in details the locally persisted status else it will query the remote persistence to see 
	 * if there is any status and returns the status in detail 
	 * 
	 * @param applicationInstance
	 * @return MetadataDownloadStatus
	 * 
	 * @throws ConnectivityServiceException
	 */
	MetadataDownloadStatus getMetadataDownloadStatus(ApplicationInstance applicationInstance) throws ConnectivityServiceException;
	
	/**
	 * This method can be used to get the metadata download status of the application instance. The status 
	 * is available only if there is application instance record in core persistence layer.
	 * 
	 * This method locally persisted status if available and returns the status in the locale formatted.
	 * else it will return null
	 * 
	 * @param applicationInstance
	 * 
	 * @throws ConnectivityServiceException
	 */
	String getMetadataDownloadStatusLocaleString(ApplicationInstance applicationInstance) throws ConnectivityServiceException;
	
	/**
	 * This method clears the metadata cache
	 * @throws ConnectivityServiceException
	 */
	void clearCache() throws ConnectivityServiceException;
	
	/**
	 * Gets the source artifacts for the connection of the application instance. The source artifacts 
	 * are nothing but the ICS artifacts downloaded for the local development purposed
	 * 
	 * @param connectionID
	 * @return the persisted source artifacts as a byte array
	 */
	public byte[] getPersistedSourceArtifacts(String connectionID);	
	
    
}

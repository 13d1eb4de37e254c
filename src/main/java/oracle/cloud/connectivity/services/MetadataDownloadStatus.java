/*
 * Serializable record of one metadata download: its state, start and end times, and any error
 * message. A new record is NOT_STARTED, with both times at -1 and a null error message until the
 * setters fill them in. The fixed serialVersionUID keeps the serialized form's version id stable
 * when the class is recompiled.
 */
package oracle.cloud.connectivity.services;

import java.io.Serializable;

public class MetadataDownloadStatus implements Serializable {

	private static final long serialVersionUID = 8198728201473020302L;
	
	private CloudMetadataCacheService.DOWNLOAD_STATE downloadState;
	private long downloadStarted;
	private long downloadEnded;
	private String downloadErrorMessage;
	
	public MetadataDownloadStatus() {
		this.downloadState = CloudMetadataCacheService.DOWNLOAD_STATE.NOT_STARTED;
		this.downloadStarted = -1;
		this.downloadEnded = -1;
	}

	public CloudMetadataCacheService.DOWNLOAD_STATE getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(CloudMetadataCacheService.DOWNLOAD_STATE downloadState) {
		this.downloadState = downloadState;
	}

	public long getDownloadStarted() {
		return downloadStarted;
	}

	public void setDownloadStarted(long downloadStarted) {
		this.downloadStarted = downloadStarted;
	}

	public long getDownloadEnded() {
		return downloadEnded;
	}

	public void setDownloadEnded(long downloadEnded) {
		this.downloadEnded = downloadEnded;
	}

	public String getDownloadErrorMessage() {
		return downloadErrorMessage;
	}

	public void setDownloadErrorMessage(String downloadErrorMessage) {
		this.downloadErrorMessage = downloadErrorMessage;
	}
}

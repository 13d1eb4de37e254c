/*
 * Creates a MetadataDownloadManager that runs a MetadataDownloadWorker either on a new thread or
 * on the caller's thread. The choice comes from the USE_BACKGROUND_DOWNLOADER object of the
 * context currently in ConnectivityServiceContextHolder.
 */
package oracle.cloud.connectivity.services;

import java.util.Date;

import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;

public class MetadataDownloadManagerFactory {
	public static MetadataDownloadManager createMetadataDownloadManager(String managerName, MetadataDownloadWorker worker) {
		// For example, null gives "metadataDownloadManager-" plus the current epoch milliseconds,
		// and "sales" gives "sales-MetadataDownloadManager".
		String name = managerName;
		if (name == null) {
			name = "metadataDownloadManager-" + (new Date().getTime());
		} else {
			name  = name + "-MetadataDownloadManager";
		}
		
        boolean useBackgroundManager = true;
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext != null) {
            String bkgroundFlag = (String) serviceContext.getContextObject(CloudMetadataCacheService.USE_BACKGROUND_DOWNLOADER);
            // Only the exact string "false" selects the foreground manager; a missing context, a
            // missing flag or any other value keeps the background default. The cast fails if the
            // stored object is not a String.
            if ((bkgroundFlag != null) && (bkgroundFlag.equals("false"))) {
                useBackgroundManager = false;
            }
        }

		if (useBackgroundManager) {
			return new BackgroundMetadataDownloadManager(name, worker);
		} else {
			return new ForegroundMetadataDownloadManager(name, worker);
		}
	}

	/**
	 * The worker is the thread's Runnable and download starts the thread, so a second download
	 * call throws IllegalThreadStateException.
	 */
	private static class BackgroundMetadataDownloadManager extends Thread implements MetadataDownloadManager {
		
		public BackgroundMetadataDownloadManager(String managerName, MetadataDownloadWorker worker) {
			super(worker, managerName);
		}

		@Override
		public void download() {
			setPriority(Thread.MAX_PRIORITY);
			start();
		}
	}
	
	private static class ForegroundMetadataDownloadManager implements MetadataDownloadManager {
		private MetadataDownloadWorker worker;
		
		public ForegroundMetadataDownloadManager(String managerName, MetadataDownloadWorker worker) {
			this.worker = worker;
			// The worker is marked as foreground at construction, before download runs it.
			worker.setThreadType(MetadataDownloadWorker.FOREGROUND_THREAD);
		}
		
		@Override
		public void download() {
			// Runs synchronously; download returns only when the worker finishes.
			worker.run();
		}
	}
}

/*
 * Runs one metadata download for a single key as a Runnable, first deciding whether the cached
 * copy needs a refresh and, if so, fetching a new model through the download handler and writing a
 * fresh cache entry stamped with the current time and signature. The constructor chosen decides
 * the target store: a local CloudMetadataCache whose progress goes into a shared download-state
 * map, or a distributed MetadataCache whose progress goes into an optional map of
 * MetadataDownloadStatus records. Each state change (in progress, complete, error) is also passed
 * to an optional observer. On every exit from run, the worker removes itself from the worker queue
 * it was given.
 */
package oracle.cloud.connectivity.services;

import com.oracle.ics.abstraction.api.util.ICSJDBCResourceUtils;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.services.CloudMetadataCacheService.DOWNLOAD_STATE;
import oracle.cloud.connectivity.services.cache.DistributedCachedModel;
import oracle.cloud.connectivity.services.cache.MetadataCache;
import oracle.tip.tools.ide.adapters.cloud.api.model.AdapterArtifactHandler;
import oracle.tip.tools.ide.adapters.cloud.api.model.CachedModel;
import oracle.tip.tools.ide.adapters.cloud.api.model.CloudApplicationModel;
import oracle.tip.tools.ide.adapters.cloud.api.model.MetadataDownloadHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataDownloadWorker implements Runnable {

    private static Logger logger =
        LoggerFactory.getLogger(MetadataDownloadWorker.class);
    /**
     * Static, so every worker in the JVM shares this one lock for status updates, even when the
     * workers hold different status maps.
     */
    private static ReadWriteLock statusLock = new ReentrantReadWriteLock();

    private final AdapterArtifactHandler adapterArtifactHandler;
    private final ConnectivityServiceContext serviceContext;
    
    /**
     * Each worker creates its own entry objects; run fills the one that matches its store and puts
     * it under key.
     */
    private CachedModel model = new CachedModel();
    private DistributedCachedModel distributedModel =
        new DistributedCachedModel();
    private MetadataDownloadHandler cacheHandler;
    private CloudMetadataCache cache;
    /**
     * Shared collection that the worker removes itself from in run's finally block, whether the
     * download succeeded or failed.
     */
    private Collection<MetadataDownloadWorker> workerQueue;
    private String key;
    /**
     * Left null by the constructor that takes no state map; run only touches it when
     * distributedCache is null or cache is set.
     */
    private Map<String, DOWNLOAD_STATE> downloadStates;
    private String cacheSignature;
    /**
     * Timestamp of the cached copy; a value of zero or less skips the handler's requiresRefresh
     * check.
     */
    private long lastModified;
    /**
     * When true, a download is forced without asking the handler.
     */
    private boolean cacheDataInvalid;
    /**
     * Non-null selects the status-map path in run; with it, statusMap must also be set, because
     * the finally block in run reads statusMap without a null check.
     */
    MetadataCache distributedCache;
    private MetadataDownloadStateObserver observer;

    /* Identifies whether the download runs as a background or a
     * foreground thread.
     */
    private String threadType = BACKGROUND_THREAD;
    /**
     * Values for setThreadType; a new worker starts as BACKGROUND_THREAD.
     */
    public static final String BACKGROUND_THREAD = "background";
    public static final String FOREGROUND_THREAD = "foreground";
    
    /**
     * Builds a worker for the distributed cache that also holds a download-state map; cache stays
     * null.
     */
    public MetadataDownloadWorker(String key,
                                  MetadataDownloadHandler cacheHandler,
                                  Collection<MetadataDownloadWorker> workerQueue,
                                  MetadataCache cache,
                                  Map<String, DOWNLOAD_STATE>
                                  downloadStates,
                                  String cacheSignature,
                                  long lastModified,
                                  boolean cacheDataInvalid,
                                      AdapterArtifactHandler adapterArtifactHandler,
                                      ConnectivityServiceContext serviceContext) {
        this.cacheHandler = cacheHandler;
        this.workerQueue = workerQueue;
        this.distributedCache = cache;
        this.key = key;
        this.downloadStates = downloadStates;
        this.cacheSignature = cacheSignature;
        this.cacheDataInvalid = cacheDataInvalid;
        this.lastModified = lastModified;
        this.adapterArtifactHandler = adapterArtifactHandler;
        this.serviceContext = serviceContext;
    }

    /**
     * Builds a worker for the local CloudMetadataCache; distributedCache stays null, so run
     * records states in downloadStates and stores the downloaded model itself.
     */
    public MetadataDownloadWorker(String key,
                                  MetadataDownloadHandler cacheHandler,
                                  Collection<MetadataDownloadWorker> workerQueue,
                                  CloudMetadataCache cache,
                                  Map<String, DOWNLOAD_STATE>
                                  downloadStates,
                                  String cacheSignature,
                                  long lastModified,
                                  boolean cacheDataInvalid,
                                      AdapterArtifactHandler adapterArtifactHandler,
                                      ConnectivityServiceContext serviceContext) {
        this.cacheHandler = cacheHandler;
        this.workerQueue = workerQueue;
        this.cache = cache;
        this.key = key;
        this.downloadStates = downloadStates;
        this.cacheSignature = cacheSignature;
        this.cacheDataInvalid = cacheDataInvalid;
        this.lastModified = lastModified;
        this.adapterArtifactHandler = adapterArtifactHandler;
        this.serviceContext = serviceContext;
    }

    /**
     * Builds a worker for the distributed cache with no download-state map, so downloadStates
     * stays null.
     */
    public MetadataDownloadWorker(String key,
                                  MetadataDownloadHandler cacheHandler,
                                  Collection<MetadataDownloadWorker> workerQueue,
                                  MetadataCache cache,
                                  String cacheSignature,
                                  long lastModified,
                                  boolean cacheDataInvalid,
                                      AdapterArtifactHandler adapterArtifactHandler,
                                      ConnectivityServiceContext serviceContext) {
        this.cacheHandler = cacheHandler;
        this.workerQueue = workerQueue;
        this.distributedCache = cache;
        this.key = key;        
        this.cacheSignature = cacheSignature;
        this.cacheDataInvalid = cacheDataInvalid;
        this.lastModified = lastModified;
        this.adapterArtifactHandler = adapterArtifactHandler;
        this.serviceContext = serviceContext;
    }
    
    public void setThreadType(String threadType) {
        this.threadType = threadType;
    }
    
    public void setObserver(MetadataDownloadStateObserver observer) {
        this.observer = observer;
    }

    /**
     * Does nothing when no observer was set.
     */
    private void notifyObserver(DOWNLOAD_STATE state) {
        if(observer != null) {
            observer.downloadStateChanged(key, state);
        }
    }

    /**
     * Set through setStatusMap; when it is null, updateStatus does nothing.
     */
    private Map<String, MetadataDownloadStatus> statusMap;

    /**
     * Finds or creates the entry for key under the read lock, then under the write lock sets the
     * state with a start time for IN_PROGRESS or an end time for COMPLETE or DOWNLOAD_ERROR. It
     * always stores errorMessage, so passing null clears earlier error text.
     */
    private void updateStatus(DOWNLOAD_STATE state,String errorMessage) {

        MetadataDownloadStatus status = null;
        final Lock readLock = MetadataDownloadWorker.statusLock.readLock();
        final Lock writeLock = MetadataDownloadWorker.statusLock.writeLock();

        if (statusMap != null) {
            try {
                
                readLock.lock();

                status = statusMap.get(key);
                // A new entry gets the state at once; the write-lock step then sets it again along
                // with its timestamp.
                if (status == null) {
                    status = new MetadataDownloadStatus();
                    status.setDownloadState(state);
                    statusMap.put(this.key, status);
                    // The entry is read back from the map so that the updates below go to the
                    // instance the map holds.
                    status = statusMap.get(this.key);
                }
            } finally {
                readLock.unlock();
            }

            try {
                
                writeLock.lock();

                // Timestamps are wall-clock milliseconds taken from Date.getTime.
                if (state == DOWNLOAD_STATE.IN_PROGRESS) {
                    status.setDownloadState(state);
                    status.setDownloadStarted(new Date().getTime());
                }
                else if (state == DOWNLOAD_STATE.COMPLETE || state == DOWNLOAD_STATE.DOWNLOAD_ERROR) {
                    status.setDownloadState(state);
                    status.setDownloadEnded(new Date().getTime());
                }
                if (state == DOWNLOAD_STATE.DOWNLOAD_ERROR) {
                    status.setDownloadErrorMessage(errorMessage);
                } 
                else {
                    status.setDownloadErrorMessage(errorMessage);
                }
            } finally {
                writeLock.unlock();
            }
        }
    }


    public void run() {
        // Set once the catch block has recorded DOWNLOAD_ERROR, so that the finally block does not
        // record it a second time.
        boolean isExceptionStatusAvailable = false;
        try {
            // The first in-progress mark goes to the status map on the distributed path, and to
            // downloadStates otherwise.
            if(this.distributedCache != null) {
                updateStatus(DOWNLOAD_STATE.IN_PROGRESS,null);
            } else {
                this.downloadStates.put(key, DOWNLOAD_STATE.IN_PROGRESS);
            }
            notifyObserver(DOWNLOAD_STATE.IN_PROGRESS);
            
            boolean refreshRequired = this.cacheDataInvalid;
            
            // Example: with cacheDataInvalid false and lastModified 0, refreshRequired stays false
            // and nothing is downloaded; with lastModified 5000, the handler decides.
            if (!refreshRequired && this.lastModified > 0) {
                refreshRequired =
                    cacheHandler.requiresRefresh(this.lastModified);
            }

            // Elapsed time is measured from here, so it covers the download, the artifact
            // persistence and the cache write.
            long startTime = System.nanoTime();
            MetadataDownloadWorker.logger.trace(Thread.currentThread() +
                                              " Key = " + key +
                                              " , lastModified = " + this.lastModified +
                                              " , cacheDataInvalid = " + this.cacheDataInvalid +
                                              " , refresh required = " + refreshRequired +
                                              " , DOWNLOAD_STATUS = " + (statusMap != null ? statusMap.get(this.key) : null));
            if (refreshRequired) {
                MetadataDownloadWorker.logger.info(Thread.currentThread() +
                                     " Downloading metadata for " + key +
                                     " ...");
                // Marks IN_PROGRESS again, which resets the start time to just before the actual
                // download.
                updateStatus(DOWNLOAD_STATE.IN_PROGRESS,null);
                CloudApplicationModel cam = cacheHandler.downloadMetadata();
                // Places the worker's service context in the holder before the artifact handler
                // and the JDBC utility run, so that later calls can get it through the holder.
                ConnectivityServiceContextHolder.setContext(serviceContext);
                // Artifact bytes are persisted only when the model, the artifact handler and the
                // bytes are all non-null, and only on the local-cache path.
                if (cam != null && adapterArtifactHandler != null) {
                    byte[] bytes = adapterArtifactHandler.getArtifactBytesToPersist(cam);
                    if (bytes != null) {
                        MetadataDownloadWorker.logger.trace("Got bytes from " + adapterArtifactHandler + ", " + bytes + ". Updating instance with bytes for key "+ key);
                        if (cache != null) {
                            ICSJDBCResourceUtils.updateConnectionSourceArtifacts(key, bytes);
                        }
                    }
                }
                MetadataDownloadWorker.logger.info(Thread.currentThread() +
                                     " Metadata download for " + this.key +
                                     " complete. Updating cache....");
                // Only the local entry carries the downloaded model; the distributed entry below
                // gets its own timestamp and the signature, but no model.
                model.setLastModified(new Date().getTime());
                model.setSignature(cacheSignature);
                if (cache != null) {
                    model.setModel(cam);
                    cache.putCachedModel(key, model);
                } else if(distributedCache != null) {
                    distributedModel.setLastModified(new Date().getTime());
                    distributedModel.setSignature(cacheSignature);
                    distributedCache.put(key, distributedModel);
                }
                // Converting to seconds truncates, so a download of 2.9e9 ns is logged as 2
                // seconds.
                long elapsed = System.nanoTime() - startTime;
                MetadataDownloadWorker.logger.info(Thread.currentThread() +
                                     " Cache update for " + key +
                                     ". Elapsed time - " +
                                     TimeUnit.NANOSECONDS.toSeconds(elapsed) +
                                     " seconds.");

            }
            else {
                MetadataDownloadWorker.logger.trace(Thread.currentThread() +
                                                  " Metadata for " + key +
                                                  " is up to date. No refresh required");
            }

            // COMPLETE is recorded here also when no refresh was needed; the status map gets
            // COMPLETE after an actual download, and with the distributed cache, whose status was
            // set IN_PROGRESS above, also without one.
            if (cache != null) {
                downloadStates.put(key, DOWNLOAD_STATE.COMPLETE);
            } 
            notifyObserver(DOWNLOAD_STATE.COMPLETE);
            if (refreshRequired || distributedCache != null) {
                updateStatus(DOWNLOAD_STATE.COMPLETE,null);

            }

        }
        catch (Exception e) {
            // The exception is logged at trace level here; only the local-cache path also logs it
            // at info level.
            MetadataDownloadWorker.logger.trace("MetadataDownloadWorker - Caught exception " + e);
            if (cache != null) {
                // On the local path, the previous entry is kept under key plus ".old.error" (for
                // example "crm" becomes "crm.old.error"), and key is then removed so that it has
                // no cached model.
                cache.putCachedModel(key + ".old.error",
                                   cache.getCachedModel(key));
                cache.removeCachedModel(key);
                MetadataDownloadWorker.logger.info("An error occurred while downloading metadata for " +
                                     key);
                MetadataDownloadWorker.logger.info("Download error: " + e.getMessage());
                downloadStates.put(key, DOWNLOAD_STATE.DOWNLOAD_ERROR);
            }
            notifyObserver(DOWNLOAD_STATE.DOWNLOAD_ERROR);
            // On the distributed path this records the exception message; it does nothing when
            // statusMap is null.
            updateStatus(DOWNLOAD_STATE.DOWNLOAD_ERROR,e.getMessage());
            isExceptionStatusAvailable = true;
        }
        finally {
            // Handles a Throwable that is not an Exception: it skips the catch block, so the
            // status is still not COMPLETE and the flag is unset, and DOWNLOAD_ERROR is recorded
            // here instead.
            if (distributedCache != null && (statusMap.get(this.key) == null || !statusMap.get(this.key).getDownloadState().equals(DOWNLOAD_STATE.COMPLETE)) &&
                !isExceptionStatusAvailable) {

                notifyObserver(DOWNLOAD_STATE.DOWNLOAD_ERROR);
                updateStatus(DOWNLOAD_STATE.DOWNLOAD_ERROR,"Unkown exception downloading metadata");
            }
            // Does the same check for the local path, using downloadStates.
            if (cache != null && (downloadStates.get(key) == null || !downloadStates.get(key).equals(DOWNLOAD_STATE.COMPLETE))&&
                !isExceptionStatusAvailable) {
                downloadStates.put(key, DOWNLOAD_STATE.DOWNLOAD_ERROR);                
                notifyObserver(DOWNLOAD_STATE.DOWNLOAD_ERROR);
                updateStatus(DOWNLOAD_STATE.DOWNLOAD_ERROR,"Unkown exception downloading metadata");
            }
            // Runs on every exit path, including after an Error.
            this.workerQueue.remove(this);
        }
    }

    public Map<String, MetadataDownloadStatus> getStatusMap() {
        return statusMap;
    }

    public void setStatusMap(Map<String, MetadataDownloadStatus> statusMap) {
        this.statusMap = statusMap;
    }
}

/*
 * Keeps downloaded metadata models for application instances, keyed by instance code, and controls
 * when they are fetched again. A download starts only when the discovery service caches metadata
 * and the connection has every required property. A signature hashed from chosen connection
 * properties decides whether the cached model is still valid. Each download runs on a worker and
 * manager pair, and the manager is registered before download() starts. Static maps shared by
 * every object of this class hold each instance's state, status and manager, so readers can wait
 * on a running download and then read the cache.
 */
package oracle.cloud.connectivity.services;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.adapter.common.cache.MultiTenantCacheManager;
import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.ApplicationType;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.IntegrationRole;
import oracle.cloud.connectivity.NVPair;
import oracle.cloud.connectivity.SecurityPolicyInfo;
import oracle.cloud.connectivity.SecurityPolicyPropertyDefinitionsFactory;
import oracle.cloud.connectivity.persistence.PersistenceException;
import oracle.cloud.connectivity.persistence.configfwk.ConfigFwkDAOFactory;
import oracle.cloud.connectivity.services.util.NLSUtil;
import oracle.tip.tools.ide.adapters.cloud.api.connection.CloudConnection;
import oracle.tip.tools.ide.adapters.cloud.api.connection.PropertyDefinition;
import oracle.tip.tools.ide.adapters.cloud.api.connection.PropertyGroup;
import oracle.tip.tools.ide.adapters.cloud.api.model.AdapterArtifactHandler;
import oracle.tip.tools.ide.adapters.cloud.api.model.CachedModel;
import oracle.tip.tools.ide.adapters.cloud.api.model.CloudApplicationModel;
import oracle.tip.tools.ide.adapters.cloud.api.model.MetadataDownloadHandler;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContextFactory;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapterException;
import oracle.tip.tools.ide.adapters.cloud.api.service.AbstractAdapterPluginService;

/**
 * Service that downloads, checks, waits on and drops cached metadata models for application
 * instances, using static maps keyed by instance code.
 */
public class CloudMetadataCacheServiceImpl extends AbstractAdapterPluginService implements
                CloudMetadataCacheService {

        private static volatile CloudMetadataCache metadataCache = new CloudMetadataCache();

        /**
         * Looks up the cache registered under CLOUD_METADATA_CACHE in MultiTenantCacheManager and,
         * if none is found, creates one and registers it, so later calls get that same object.
         */
        private CloudMetadataCache getMetadataCache() {
                CloudMetadataCache cache =
                                (CloudMetadataCache) MultiTenantCacheManager.getCache(CLOUD_METADATA_CACHE, CloudMetadataCache.class);
                if (cache == null) {
                        cache = new CloudMetadataCache();
                        MultiTenantCacheManager.setCache(CLOUD_METADATA_CACHE, cache);
                }
                return cache;
        }

        @Override
        public void downloadMetadata(ApplicationInstance instance) throws ConnectivityServiceException {
                ConnectivityServiceContext serviceContext =
                                ConnectivityServiceContextHolder.getContext();
                if (serviceContext != null) {
                        // The context object is cast to String and passed to Boolean.parseBoolean,
                        // which is true only for "true" in any letter case, so a value such as
                        // "yes" leaves caching on.
                        String disableCache =
                                        (String) serviceContext.getContextObject("disableMetadataCache");
                        if (disableCache != null && Boolean.parseBoolean(disableCache)) {
                                return;
                        }
                }
                List<NVPair> props = instance.getConnectionProperty();
                if (props != null && props.size() > 0) {
                        try {
                                downloadMetadata(instance, serviceContext, null, false);
                        } catch (PersistenceException e) {
                                throw new ConnectivityServiceException(e.getMessage(), e);
                        }
                }
        }

        /**
         * Uses the context's logger when a context is bound to the thread, and otherwise the
         * "oracle.soa.adapter.cloud" logger.
         */
        private Logger getLogger() {
                ConnectivityServiceContext serviceContext =
                                ConnectivityServiceContextHolder.getContext();
                Logger logger = null;
                if (serviceContext != null) {
                        logger = serviceContext.getLogger();
                } else {
                        logger = Logger.getLogger("oracle.soa.adapter.cloud");
                }
                return logger;
        }

        /**
         * Returns null when no context is bound to the thread, and isReadyForDownload then treats
         * the connection as not ready.
         */
        private ApplicationType getApplicationType(String typeRef)
                        throws ConnectivityServiceException, PersistenceException {
                ConnectivityServiceContext serviceContext =
                                ConnectivityServiceContextHolder.getContext();
                if (serviceContext == null) {
                        return null;
                }
                ConnectivityServiceFactory factory = new ConnectivityServiceFactory(serviceContext);
                ApplicationTypesService applicationTypesService = factory.getApplicationTypesService();
                return applicationTypesService.findApplicationTypeByName(typeRef);

        }

        /**
         * Core download path. It exits early if a download for this instance is already
         * IN_PROGRESS or the discovery service does not cache metadata. It then checks readiness,
         * builds a plugin context around the connection and gets the handlers. Next it works out
         * whether the cached data is still valid, queues a worker, registers its manager and marks
         * the state IN_PROGRESS. When forceDownload is true the signature comparison is skipped.
         */
        private void downloadMetadata(ApplicationInstance instance,
                        ConnectivityServiceContext serviceContext, MetadataDownloadStateObserver observer,
                        boolean forceDownload) throws ConnectivityServiceException, PersistenceException {
                Logger logger = getLogger();
                DOWNLOAD_STATE downloadState = getMetadataDownloadState(instance);
                // Any other state, or no state at all (first run, after removeMetadata or after
                // clearCache), lets a new download go ahead.
                if (downloadState != null && (downloadState == DOWNLOAD_STATE.IN_PROGRESS)) {
                        return;
                }

                DiscoveryService discoveryService = getDiscoveryService(instance, serviceContext);
                if (discoveryService.handlesMetadataCaching()) {
                        // Read before the readiness check, so a model already in the cache counts
                        // in the validity test below.
                        CachedModel cachedModel =
                                        getMetadataCache().getCachedModel(instance.getInstanceCode());
                        CloudConnection connection = discoveryService.getConnection();
                        if (isReadyForDownload(connection, instance)) {
                                // Create context based on instance connection
                                AdapterPluginContext pluginContext;
                                try {
                                        pluginContext =
                                                        AdapterPluginContextFactory.newInstance()
                                                                        .createAdapterPluginContext(instance.getApplicationTypeRef(),
                                                                                        instance.getInstanceCode(), null);
                                } catch (CloudApplicationAdapterException e) {
                                        throw new ConnectivityServiceException(e.getMessage(), e);
                                }
                                // Gives the plugin the live connection under "adapterConnection",
                                // so the handler built from this context can reach it.
                                pluginContext.setContextObject("adapterConnection", connection);

                                MetadataDownloadHandler cacheHandler =
                                                discoveryService.getCacheDownloadHandler().getMetadataDownloadHandler(pluginContext);
                                // If the handler is missing, the method logs and returns before
                                // any state is set, so the instance shows no download state at
                                // all.
                                if (cacheHandler == null) {
                                        logger.severe("Missing download handler for plugin "
                                                        + instance.getApplicationTypeRef());
                                        return;
                                }
                                final AdapterArtifactHandler adapterArtifactHandler;
                                // An artifact handler is required only when the plugin persists
                                // source artifacts; in every other case the worker gets null.
                                if (discoveryService.handlesAdapterSourceArtifactPersistence()) {
                                        adapterArtifactHandler = discoveryService.getAdapterArtifactHandler();
                                        if (adapterArtifactHandler == null) {
                                                logger.severe("Missing artifact persistence handler for plugin "
                                                                + instance.getApplicationTypeRef());
                                                return;
                                        }
                                } else {
                                        adapterArtifactHandler = null;
                                }

                                // These defaults stay as they are for a forced refresh: data
                                // invalid, lastModified -1 and no signature.
                                boolean cacheDataInvalid = true;
                                long lastModified = -1;
                                String cacheSignature = null;
                                if (!forceDownload) {
                                        if (cachedModel != null) {
                                                lastModified = cachedModel.getLastModified();
                                                // Non-forced with a cached model: validity comes
                                                // from comparing the stored signature with one
                                                // computed from the current connection properties,
                                                // and this may update the stored signature.
                                                cacheDataInvalid =
                                                                cachedModelIsInvalid(cachedModel, cacheHandler.signatureKeys(),
                                                                                connection.getConnectionProperties());
                                        }
                                        // The signature is computed only when the handler declares
                                        // keys; with no keys it stays null even if the download is
                                        // not forced.
                                        if (cacheHandler.signatureKeys() != null) {
                                                cacheSignature =
                                                                generateCacheSignature(cacheHandler.signatureKeys(),
                                                                                connection.getConnectionProperties());
                                        }
                                }

                                // The worker gets the shared queue, cache and state map along with
                                // the signature, lastModified and validity flag computed above.
                                MetadataDownloadWorker downloadWorker =
                                                new MetadataDownloadWorker(instance.getInstanceCode(), cacheHandler,
                                                                workerQueue, getMetadataCache(), downloadStateMap, cacheSignature,
                                                                lastModified, cacheDataInvalid, adapterArtifactHandler, serviceContext);
                                downloadWorker.setObserver(observer);
                                downloadWorker.setStatusMap(downloadStatusMap);
                                // The worker is queued, its manager registered under the
                                // instance code and the state set to IN_PROGRESS before download()
                                // runs, so waiters in getCachedDataModel find it and wait.
                                workerQueue.add(downloadWorker);

                                MetadataDownloadManager downloadManager =
                                                MetadataDownloadManagerFactory.createMetadataDownloadManager(instance.getInstanceCode(),
                                                                downloadWorker);
                                // The manager is registered under the instance code, replacing any
                                // earlier one, so getCachedDataModel can join it while the state
                                // is IN_PROGRESS.
                                connectionToDownloadThreadMapping.put(instance.getInstanceCode(),
                                                downloadManager);
                                downloadStateMap.put(instance.getInstanceCode(), DOWNLOAD_STATE.IN_PROGRESS);
                                downloadManager.download();
                        }
                }
        }

        /**
         * Returns true (invalid) when there are no keys or no model. Otherwise it compares the
         * stored signature with a fresh one. It is valid only when both match, and in the mismatch
         * and missing cases it writes the new signature into the model. A second check made with
         * the same properties would then find the model valid.
         */
        private boolean cachedModelIsInvalid(CachedModel cachedModel, Set<String> signatureKeys,
                        Properties properties) throws ConnectivityServiceException {
                if (signatureKeys == null || cachedModel == null) {
                        return true;
                }
                boolean isInvalid = true;
                String originalSig = cachedModel.getSignature();
                String newSig = generateCacheSignature(signatureKeys, properties);
                if (originalSig == null) {
                        cachedModel.setSignature(newSig);
                } else if (originalSig.equals(newSig)) {
                        isInvalid = false;
                } else {
                        cachedModel.setSignature(newSig);
                }

                return isInvalid;
        }

        /**
         * Appends the value of each key, in the set's iteration order and with no separator,
         * skipping any key whose value is absent, then hashes the result. Example: keys {url,
         * user}, url=a, user=b, other keys ignored: "ab" is hashed. If user is missing, only "a"
         * is hashed.
         */
        private String generateCacheSignature(Set<String> signatureKeys, Properties properties)
                        throws ConnectivityServiceException {
                StringBuilder sb = new StringBuilder();
                for (String sigToken : signatureKeys) {
                        String prop = properties.getProperty(sigToken);
                        if (prop != null) {
                                sb.append(prop);
                        }
                }
                return ServiceUtils.hashKey(sb.toString());
        }

        /**
         * Ready only if the application type and security policy exist, the filtered properties
         * are not empty and have no null values, and every required name appears among them.
         * Example: required {url, username} with props {url=x, username=y, proxyHost=p}: proxyHost
         * is filtered out, 2 of 2 are found, so the connection is ready.
         */
        private boolean isReadyForDownload(CloudConnection connection, ApplicationInstance instance)
                        throws ConnectivityServiceException, PersistenceException {

                Properties props = connection.getConnectionProperties();
                ApplicationType applicationType = getApplicationType(instance.getApplicationTypeRef());
                if (applicationType == null) {
                        return false;
                }
                if (instance.getSecurityPolicy() == null) {
                        return false;
                }
                List<PropertyDefinition> connectionInfo =
                                applicationType.getConnectionInfo(instance);
                Set<String> requiredProperties = new HashSet<String>();
                // Credential-group properties are left out here. Whether credentials are required
                // is decided from the security policy in getRequiredSecurityProperties.
                for (PropertyDefinition prop : connectionInfo) {
                        if (prop.isRequired()) {
                                if (prop.getPropertyGroup() != PropertyGroup.CREDENTIALS) {
                                        requiredProperties.add(prop.getPropertyName());
                                }
                        }
                }

                // Adds policy-derived names to requiredProperties in place. It reads props before
                // the SDK properties are filtered out, because it needs integration_role and
                // securityPolicy.
                getRequiredSecurityProperties(instance, props, applicationType, requiredProperties);
                int requiredPropertiesFound = 0;
                props = filterAdapterConnectionProperties(props);

                boolean isReady = true;
                if (props != null && props.size() > 0) {
                        for (Object key : props.keySet()) {
                                // Properties.getProperty returns null for a value that is not a
                                // String, so such an entry makes the connection not ready, just as
                                // a missing value does.
                                Object val = props.getProperty((String) key);
                                if (val == null) {
                                        isReady = false;
                                        break;
                                }
                                if (requiredProperties.contains(key)) {
                                        requiredPropertiesFound++;
                                }
                        }
                } else {
                        isReady = false;
                }
                // Only the count is compared. Because requiredProperties is a set, each required
                // name counts once even if it was added by both steps.
                return isReady && (requiredPropertiesFound == requiredProperties.size());
        }

        /**
         * Only the presence of a pair with this name matters. Its value is never read, so even
         * "false" turns optional credentials on.
         */
        private boolean allowOptionalCredentials(ApplicationInstance instance) {
                List<NVPair> connectionProperty = instance.getConnectionProperty();
                for (NVPair pair : connectionProperty) {
                        if ("allowOptionalCredentials".equals(pair.getName())) {
                                return true;
                        }
                }
                return false;
        }

        /**
         * Adds the policy's property names to requiredProperties. For an inbound connection
         * (integration_role equals SOURCE), the last SecurityPolicyInfo whose policy ID matches
         * securityPolicy decides whether credentials are shown. If they are hidden, nothing from
         * the policy is added. If they are shown, required names are added, and credential-group
         * names are added too unless optional credentials are allowed. A null definition list adds
         * nothing.
         */
        private void getRequiredSecurityProperties(ApplicationInstance instance, Properties props,
                        ApplicationType applicationType, Set<String> requiredProperties) {

                Logger logger = getLogger();
                boolean allowOptionalCredentials = allowOptionalCredentials(instance);

                List<PropertyDefinition> connectionInfo =
                                SecurityPolicyPropertyDefinitionsFactory.getPropertyDefinitions(instance.getSecurityPolicy());
                boolean isCredentialsDisplayedForTrigger = true;
                if (connectionInfo != null) {
                        if ((props.getProperty("integration_role") != null)
                                        && (props.getProperty("integration_role").equals(IntegrationRole.SOURCE.toString()))) {
                                List<SecurityPolicyInfo> securityPolicyInfos =
                                                applicationType.getSecurityPolicyInfos();
                                for (SecurityPolicyInfo spi : securityPolicyInfos) {
                                        if (spi.getPolicy().getID().equals(props.getProperty("securityPolicy"))) {
                                                isCredentialsDisplayedForTrigger =
                                                                spi.displayCredentialsForInbound();
                                        }
                                }
                        }

                        for (PropertyDefinition prop : connectionInfo) {
                                // With isCredentialsDisplayedForTrigger false, neither branch adds
                                // anything, so no policy property, required or not, is demanded
                                // from an inbound connection.
                                if (prop.isRequired() && isCredentialsDisplayedForTrigger) {
                                        requiredProperties.add(prop.getPropertyName());
                                } else if (prop.getPropertyGroup() == PropertyGroup.CREDENTIALS) {
                                        if (isCredentialsDisplayedForTrigger) {
                                                if (allowOptionalCredentials) {
                                                        logger.info("Optional cerdentials are not required.");
                                                } else {
                                                        requiredProperties.add(prop.getPropertyName());
                                                }
                                        }
                                }
                        }
                }
        }

        /**
         * Copies every property except the SDK and proxy names in sdkConnectionProperties. It
         * returns null for null or empty input, which isReadyForDownload treats as not ready.
         */
        private Properties filterAdapterConnectionProperties(Properties props) {
                if (props == null || props.size() == 0) {
                        return null;
                }
                Properties newProperties = new Properties();
                for (Object key : props.keySet()) {
                        String propName = (String) key;
                        if (!sdkConnectionProperties.contains(propName)) {
                                newProperties.setProperty(propName, props.getProperty(propName));
                        }
                }
                return newProperties;
        }

        /**
         * Builds Properties from the instance's pairs, and a later pair with the same name
         * overwrites an earlier one. Properties is a Hashtable, so a null name or value makes
         * setProperty throw NullPointerException.
         */
        private Properties getConnectionProperties(ApplicationInstance instance) {
                Properties props = new Properties();
                List<NVPair> pairs = instance.getConnectionProperty();
                for (NVPair pair : pairs) {
                        props.setProperty(pair.getName(), pair.getValue());
                }
                return props;
        }

        private DiscoveryService getDiscoveryService(ApplicationInstance instance,
                        ConnectivityServiceContext serviceContext) throws ConnectivityServiceException {
                ConnectivityServiceFactory serviceFactory =
                                new ConnectivityServiceFactory(serviceContext);
                return serviceFactory.getDiscoveryService(instance);
        }

        @Override
        public DOWNLOAD_STATE getMetadataDownloadState(ApplicationInstance instance)
                        throws ConnectivityServiceException {
                // Null when no download was ever recorded for this instance code, or after
                // removeMetadata or clearCache.
                return downloadStateMap.get(instance.getInstanceCode());
        }

        @Deprecated
        public CloudApplicationModel getCachedModel(String key, boolean wait) {
                // Waits up to DEFAULT_WAIT_TIMEOUT milliseconds when wait is true.
                return getCachedModel(key, wait, DEFAULT_WAIT_TIMEOUT);
        }

        @Deprecated
        public CloudApplicationModel getCachedModel(String key, boolean wait, int waitTimeout) {
                // Unwraps the CachedModel, giving null when no model is cached.
                CachedModel model = getCachedDataModel(key, wait, waitTimeout);
                return model != null ? model.getModel() : null;
        }

        /**
         * Stores a new CachedModel with a signature computed from props and marks the state
         * COMPLETE. If computing the signature fails, the cache is left unchanged and the state
         * becomes DOWNLOAD_ERROR, so waiters stop treating the download as in progress.
         */
        public void updateCachedModel(String key, Set<String> signatureKeys, Properties props,
                        CloudApplicationModel model) {
                Logger logger = getLogger();
                try {
                        if (logger.isLoggable(Level.INFO)) {
                                logger.info("Updating cached model for key " + key);
                        }
                        String cacheSig = generateCacheSignature(signatureKeys, props);
                        CachedModel cachedModel = new CachedModel(model, cacheSig);
                        getMetadataCache().putCachedModel(key, cachedModel);
                        if (logger.isLoggable(Level.INFO)) {
                                logger.info("DONE updating cached model for key " + key);
                        }
                        downloadStateMap.put(key, DOWNLOAD_STATE.COMPLETE);
                } catch (ConnectivityServiceException e) {
                        if (logger.isLoggable(Level.WARNING)) {
                                logger.log(Level.WARNING, "Error thrown while updating model for key " + key, e);
                        }
                        downloadStateMap.put(key, DOWNLOAD_STATE.DOWNLOAD_ERROR);
                }

        }

        public CachedModel getCachedDataModel(String key, boolean wait) {
                // Uses the five-minute DEFAULT_WAIT_TIMEOUT.
                return getCachedDataModel(key, wait, DEFAULT_WAIT_TIMEOUT);
        }

        /**
         * Without wait, it returns whatever the cache holds, whatever the state. With wait, it
         * returns null when no state is recorded, even if the cache holds a model. It joins the
         * download thread only while the state is IN_PROGRESS, and then reads the cache, which may
         * still be empty after a timeout.
         */
        public CachedModel getCachedDataModel(String key, boolean wait, int waitTimeout) {
                Logger logger = getLogger();
                if (!wait) {
                        logger.info("Getting cached model for key " + key + ". NO WAIT.");
                        CachedModel model = getMetadataCache().getCachedModel(key);
                        if (model != null) {
                                logger.info("Model found for key " + key);
                                return model;
                        }
                        logger.info("No model found in cache");
                        return null;
                }
                // If no state in the downloadmap return null
                if (downloadStateMap.get(key) != null) {
                        DOWNLOAD_STATE state = downloadStateMap.get(key);
                        logger.info("Waiting on download state COMPLETE for metadata cache " + key
                                        + ". Current DOWNLOAD_STATE = " + state);
                        if (state.equals(DOWNLOAD_STATE.IN_PROGRESS)) {
                                // The registered MetadataDownloadManager is cast to Thread and
                                // joined directly.
                                Thread downloader = (Thread) connectionToDownloadThreadMapping.get(key);
                                if (downloader != null && downloader.isAlive()) {
                                        try {
                                                // join takes milliseconds. An interruption is only
                                                // logged, and the method goes on to read the cache.
                                                downloader.join(waitTimeout);
                                        } catch (InterruptedException e) {
                                                logger.warning("Download of metadata interrupted. \n" + e);
                                        }
                                        // Removed only when the thread was alive when checked. An
                                        // entry for a finished thread stays until the next
                                        // download replaces it.
                                        connectionToDownloadThreadMapping.remove(key);
                                }
                        }
                        CachedModel model = getMetadataCache().getCachedModel(key);
                        if (model == null) {
                                logger.info("No cached data was found. Cached data will not be used");
                        }
                        return model;
                } else {
                        return null;
                }
        }

        public String getId() {
                return "MetadataCacheService";
        }

        /**
         * Per-instance state shared by every object of this class. IN_PROGRESS is set when a
         * download starts, and COMPLETE or DOWNLOAD_ERROR is set by updateCachedModel. The map is
         * also handed to each worker.
         */
        private static Map<String, DOWNLOAD_STATE> downloadStateMap =
                        new ConcurrentHashMap<String, DOWNLOAD_STATE>();
        /**
         * Milliseconds; 300000 ms is five minutes.
         */
        private static final int DEFAULT_WAIT_TIMEOUT = 300000;
        /**
         * Receives each queued worker and is handed to that worker as well.
         */
        private static Set<MetadataDownloadWorker> workerQueue = new HashSet<MetadataDownloadWorker>();
        /**
         * The latest download manager for each instance code. getCachedDataModel joins it as a
         * Thread.
         */
        private static ConcurrentHashMap<String, MetadataDownloadManager> connectionToDownloadThreadMapping =
                        new ConcurrentHashMap<String, MetadataDownloadManager>();
        /**
         * Handed to each worker through setStatusMap, and read by the status getters.
         */
        private static Map<String, MetadataDownloadStatus> downloadStatusMap =
                        new ConcurrentHashMap<String, MetadataDownloadStatus>();

        /**
         * Names dropped before the readiness check, so their values and their presence do not
         * decide whether a download may start.
         */
        private static final Set<String> sdkConnectionProperties;
        static {
                sdkConnectionProperties = new HashSet<String>();
                sdkConnectionProperties.add("useProxy");
                sdkConnectionProperties.add("httpsProxyHost");
                sdkConnectionProperties.add("httpsProxyPort");
                sdkConnectionProperties.add("proxyHost");
                sdkConnectionProperties.add("proxyPort");
                sdkConnectionProperties.add("onPremise");
                sdkConnectionProperties.add("securityPolicy");
        }
        private static final String CLOUD_METADATA_CACHE = "cloudMetadataCache";

        @Override
        public boolean removeMetadata(String instance) throws ConnectivityServiceException {
                boolean removed = getMetadataCache().removeCachedModel(instance);
                downloadStateMap.remove(instance);
                try {
                        CommonUtils.deleteICSTmpDir(instance);
                } catch (Exception e) {
                        Logger logger = getLogger();
                        logger.fine("Unable to delete directory due to " + e.getMessage());
                }
                return removed;
        }

        @Override
        public void refreshMetadata(ApplicationInstance instance, MetadataDownloadStateObserver observer)
                        throws ConnectivityServiceException {
                ConnectivityServiceContext serviceContext =
                                ConnectivityServiceContextHolder.getContext();
                List<NVPair> props = instance.getConnectionProperty();
                if (props != null && props.size() > 0) {
                        try {
                                downloadMetadata(instance, serviceContext, observer, true);
                        } catch (PersistenceException e) {
                                throw new ConnectivityServiceException(e.getMessage(), e);
                        }
                }
        }

        @Override
        public boolean hasMetadataCachingSupport(ApplicationInstance instance) throws ConnectivityServiceException {
                ConnectivityServiceContext serviceContext =
                                ConnectivityServiceContextHolder.getContext();
                boolean hasCachingSupport = false;
                if (serviceContext != null) {
                        DiscoveryService discoveryService =
                                        getDiscoveryService(instance, serviceContext);
                        hasCachingSupport = discoveryService.handlesMetadataCaching();
                }
                return hasCachingSupport;
        }

        @Override
        @Deprecated
        public MetadataDownloadStatus getMetadataDownloadStatus(ApplicationInstance instance)
                        throws ConnectivityServiceException {
                // Null when no worker has recorded a status for this instance code.
                return downloadStatusMap.get(instance.getInstanceCode());
        }

        @Override
        public String getMetadataDownloadStatusLocaleString(ApplicationInstance instance)
                        throws ConnectivityServiceException {
                // Looks up the same status entry and passes it, which may be null, to NLSUtil for
                // a localized message.
                return NLSUtil.getMetadataDownloadStatusLocaleString(downloadStatusMap.get(instance.getInstanceCode()));
        }

        @Override
        public void clearCache() throws ConnectivityServiceException {
                getMetadataCache().clearCache();
                downloadStateMap.clear();
        }

        @Override
        public byte[] getPersistedSourceArtifacts(String instanceId) {
                try {
                        ApplicationInstance appInst =
                                        new ConfigFwkDAOFactory().getApplicationInstanceDAO()
                                                        .getApplicationInstanceByCode(instanceId);
                        if (appInst == null) {
                                return null;
                        }
                        return appInst.getSourceArtifacts();
                } catch (PersistenceException e) {
                        getLogger().log(Level.WARNING,
                                        "Error retrieving persisted source artifacts. Try saving the connection again. "
                                                        + e);
                        return null;
                }
        }

}

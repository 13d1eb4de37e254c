/*
 * Extends CloudApplicationAdapter with the operations the connectivity layer uses on an
 * application. These cover browsing and querying its metadata, activation and post-activation
 * handling, metadata caching, event subscriptions and persistence of adapter source artifacts.
 * Every added method declares ConnectivityServiceException. ConnectivityServiceFactory wraps the
 * implementations it gets from DiscoveryServiceFactory in a proxy that publishes the factory's
 * context before each call.
 */
package oracle.cloud.connectivity.services;

import oracle.tip.tools.ide.adapters.cloud.api.metadata.CloudMetadataBrowser;
import oracle.tip.tools.ide.adapters.cloud.api.model.AdapterArtifactHandler;
import oracle.tip.tools.ide.adapters.cloud.api.model.HandlesBackgroundMetadataDownload;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapter;
import oracle.tip.tools.ide.adapters.cloud.api.query.QuerySupport;

public interface DiscoveryService extends CloudApplicationAdapter {
	public CloudMetadataBrowser getMetadataBrowser() throws ConnectivityServiceException;

    public QuerySupport getQuerySupport() throws ConnectivityServiceException;

	public String getApplicationInstanceID() throws ConnectivityServiceException;
	public boolean handlesActivation() throws ConnectivityServiceException;
    public void handleActivation(AdapterPluginContext pluginContext) throws ConnectivityServiceException;
	public boolean handlesMetadataCaching() throws ConnectivityServiceException;
    public HandlesBackgroundMetadataDownload getCacheDownloadHandler() throws ConnectivityServiceException;
	public boolean requiresCacheRefresh(long lastRefreshTime) throws ConnectivityServiceException;
	public boolean requiresPostActivation() throws ConnectivityServiceException;
	public boolean requiresPostDeActivation() throws ConnectivityServiceException;
	
	/**
	 * Takes the same parameters and returns the same result as
	 * EventSubscriptionManager.registerSubscription, but reports failures as
	 * ConnectivityServiceException.
	 */
	public EventRegUnregStatusType registerSubscription(java.util.Properties eventProperties, java.util.Properties adapterProperties) throws ConnectivityServiceException;
	
	public EventRegUnregStatusType unregisterSubscription(java.util.Properties eventProperties, java.util.Properties adapterProperties) throws ConnectivityServiceException;
	
    public boolean handlesAdapterSourceArtifactPersistence() throws ConnectivityServiceException;
    public AdapterArtifactHandler getAdapterArtifactHandler() throws ConnectivityServiceException;

}

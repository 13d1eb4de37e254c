package oracle.cloud.connectivity.services;

import java.util.List;
import java.util.Map;

import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginConfig;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapterFactory;

/**
 * <p>The AdapterRegistrationService is responsible for scanning all adapters in
 * the system and registering with the service.
 */
public interface AdapterRegistrationService {
    
    /**
     * Find all adapters in the system and return the plugin configs for all
     * of the adapter plugins found.
     * @return the list of adapter plugin configs
     * @throws ConnectivityServiceException if error processing any of the adapters
     */
    public List<AdapterPluginConfig> scanAdapters() throws ConnectivityServiceException;

    /**
     * Scan and register all adapters found in the system.
     * @throws ConnectivityServiceException if error processing any of the adapters
     */
    public void registerAdapters() throws ConnectivityServiceException;

    /**
     * find the AdapterFactory for the given application type. This method is deprecated in favor of
     * {@link #findAdapterFactoryByApplicationName(String)}.
     *
     * @param type the application type
     * @return the corresponding {@link CloudApplicationAdapterFactory} or null if it cannot be found
     * @throws ConnectivityServiceException when there is an issue with the lookup
     */
    @Deprecated
    CloudApplicationAdapterFactory findAdapterFactoryByApplicationType(String type)
            throws ConnectivityServiceException;

    /**
     * find the AdapterFactory for the given application name.
     *
     * @param name the application name
     * @return the corresponding {@link CloudApplicationAdapterFactory} or null if it cannot be found
     * @throws ConnectivityServiceException when there is an issue with the lookup
     */
    CloudApplicationAdapterFactory findAdapterFactoryByApplicationName(String name)
            throws ConnectivityServiceException;
    
    /**
     * @return {@code true} if the adapters have been registered otherwise return {@code false}.
     */
    public boolean isAdaptersRegistered();
    
    /**
     * @return the list of registered adapters in this service instance
     * @throws ConnectivityServiceException if there is an error reading the registered adapters
     */
    public List<CloudApplicationAdapterFactory> findAllAdapterFactories() throws ConnectivityServiceException;
    
    /**
     * @return the application cloud adapters factory by plugin ID, return {@code null} if no adapter has been registered with the pluginId.
     */
    public CloudApplicationAdapterFactory findAdapterFactoryByPluginID (String pluginID) throws ConnectivityServiceException;
    
    /**
     * @return The collection of all Registered Adapter-Plugins(IDs) across Multiple Adapter Cartridges from the current Service-Context.
     */
    public List<String> getRegisteredPluginIDs();
    
    /**
     * @return Returns the {@link AdapterPluginConfig} for the given pluginId, Returns {@code null} if pluginId is not registered as a valid adapter.
     */
    public AdapterPluginConfig findAdapterPluginConfig(String pluginId) throws ConnectivityServiceException;
    
    /**
     * Reset the keys for the deployed adapters
     */
    public void reset() throws ConnectivityServiceException;
    
    /**
     * Registers a single adapter from its plugin config and returns a String result.
     */
    public String registerAdapter(AdapterPluginConfig adapterPluginConfig) throws ConnectivityServiceException;
    
    /**
     * Registers the adapter of a deployment. The deployment service calls this only after the
     * artifact has been deployed.
     */
    public String registerAdapter(AdapterDeployment adapterDeployment) throws ConnectivityServiceException;
    
    /**
     * Unregisters by plugin id. The deployment service calls it with the deployment's adapter id
     * and ignores the returned boolean.
     */
    public boolean unregisterAdapter(String pluginId) throws ConnectivityServiceException;
    
    /**
     * Returns a String-to-String map of adapter deployment paths.
     */
    public Map<String,String> getAdapterDeploymentPaths() throws ConnectivityServiceException;
    
    /**
     * These states are stored on deployments as strings via toString, for example
     * "NOT_REGISTERED".
     */
    public static enum REGISTRATION_STATUS {NOT_REGISTERED, REGISTRATION_FAILED, REGISTERED}
}

package oracle.cloud.connectivity.services;

import java.io.File;
import java.util.Set;

import oracle.cloud.connector.api.version.Version;

/**
 * The AdapterDeploymentService is responsible for deploying adapter
 * archives to the server on which the SDK is running.  The service has
 * methods to deploy, undeploy, and list currently deployed archives.
 * The service delegates the deployment to the 
 * {@link  oracle.cloud.adapter.common.deployment.AdapterArtifactDeploymentManager} available
 * in the {@link oracle.cloud.adapter.common.deployment} package.
 * @see oracle.cloud.adapter.common.deployment.AdapterArtifactDeploymentManager
 * @see AdapterDeployment
 */
public interface AdapterDeploymentService {
    
    /** Context var used to indicate the folder deployment strategy */
    public static final String DEPLOYMENT_FOLDER_STRATEGY = "sdk.deploymentFolder.strategy";
    
    /** Property used to enable or disable dynamic deployment */
    public static final String ENABLE_DYNAMIC_DEPLOYMENT = "sdk.enableDynamicDeployment";

    
    /**
     * Deploy the given archive onto the system.  Implementations should throw
     * an exception if the adapter already exists.
     * @param file the file object to deploy
     * @return a handle to the deployed artifact.  This handle can be used to
     *         undeploy the artifact.
     * @throws ConnectivityServiceException if the file could not be deployed
     */
    public AdapterDeployment deployAdapter(File file) throws ConnectivityServiceException;
    
    /**
     * Deploy the given archive onto the system.  Implementations should throw
     * an exception if the adapter already exists.
     * @param filename the name of the archive to deploy
     * @param content the content of the archive
     * @return a handle to the deployed artifact.  This handle can be used to
     *         undeploy the artifact.
     * @throws ConnectivityServiceException if the file could not be deployed
     */
    public AdapterDeployment deployAdapter(String filename, byte[] content) throws ConnectivityServiceException;
    
    /**
     * Deploy the given archive onto the system.  Implementations should throw
     * an exception if the adapter already exists.
     * @param file the file object to deploy
     * @param register boolean indicating if the adapter should also be registered
     * @return a handle to the deployed artifact.  This handle can be used to
     *         undeploy the artifact.
     * @throws ConnectivityServiceException if the file could not be deployed
     */
    public AdapterDeployment deployAdapter(File file, boolean register) throws ConnectivityServiceException;

    
    /**
     * Undeploy the currently deployed adapter from the system.
     * @param adapterID the adapter id
     * @param version the version of the adapter to undeploy
     * @return the deployment that was removed or <code>null</code> if no deployment matched the given id/version
     * @throws ConnectivityServiceException
     */
    public AdapterDeployment undeploy(String adapterID, String version) throws ConnectivityServiceException;
    
    /**
     * Get all deployed versions for the given adapter id
     * @param adapterID the id of the adapter
     * @return the set of versions deployed for the given adapter.
     */
    Set<Version> getAllDeployedVersions(String adapterID);

    /**
     * List all deployed versions for the given adapter id
     * @param adapterID the id of the adapter
     * @return the set of current deployments for the adapterID
     */
    public Set<AdapterDeployment> listDeployments(String adapterID) throws ConnectivityServiceException;
    
    /**
     * List all deployed versions
     * @return the set of all deployments
     */
    public Set<AdapterDeployment> listDeployments() throws ConnectivityServiceException;
    
    /**
     * Deploys an adapter for each active application definition that is not yet deployed. The
     * returned set holds only the deployments that failed. Successful ones are registered but not
     * returned, so an empty set means nothing failed or nothing needed deploying.
     */
    public Set<AdapterDeployment>  deployCCSAdapters() throws ConnectivityServiceException;
    
    /**
     * This method is used to deploy the custom adapters which exists on remote agent servers.
     * @param pluginId the id of the adapter plugin to deploy
     * @param agentGroupId the id of the agent group hosting the plugin
     * @return the deployment of the custom adapter
     * @throws ConnectivityServiceException
     * 
     */
    public AdapterDeployment deployAdapter(String pluginId, String agentGroupId) throws ConnectivityServiceException;
    
    /**
     * Removes the deployment for the given plugin id, unregistering it first. Returns null when no
     * deployment matches the id.
     */
    public AdapterDeployment undeployAdapter(String pluginId) throws ConnectivityServiceException;
    
}

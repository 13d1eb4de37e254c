/*
 * Deploys, undeploys and lists adapter archives on this server, and keeps the adapter registration
 * service in step with each deployment. Archive deployments read the bytes and hand them to a
 * deployment manager chosen from the context. Active CCS application definitions are serialized to
 * JSON and deployed as cloudadapter.jar. Custom adapters are fetched from a remote agent group as
 * a config string plus jar bytes. Each successful deployment is marked DEPLOYED and then
 * registered; undeployment unregisters first and then removes the artifact. The deploy and
 * undeploy methods are synchronized on the instance, so they never run at the same time.
 */
package oracle.cloud.connectivity.services;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.adapter.common.deployment.AdapterArtifactDeploymentManager;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.ccs.ocdl.Item;
import oracle.cloud.connectivity.ccs.ocdl.OCDLs;
import oracle.cloud.connectivity.ccs.util.CCSUtils;
import oracle.cloud.connectivity.services.util.AgentUtil;
import oracle.cloud.connector.api.version.Version;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginConfig;

/**
 * The AdapterDeploymentServiceImpl is responsible for deploying adapter
 * archives to the server on which the SDK is running.  The service has
 * methods to deploy, undeploy, and list currently deployed archives.
 * The service delegates the deployment to the 
 * {@link  oracle.cloud.adapter.common.deployment.AdapterArtifactDeploymentManager} available
 * in the {@link oracle.cloud.adapter.common.deployment} package.
 * @see oracle.cloud.adapter.common.deployment.AdapterArtifactDeploymentManager
 * @see AdapterDeployment
 */
public class AdapterDeploymentServiceImpl implements AdapterDeploymentService {
    /** Archive name used when deploying CCS adapters. */
    private static final String CLOUDADAPTER_JAR = "cloudadapter.jar";
    /**
     * Shared by all instances; failures are logged at SEVERE, and the JSON payload of each CCS
     * deployment is logged at FINEST.
     */
    private static Logger serviceLogger = Logger.getLogger("oracle.soa.adapter.cloud");

    /**
     * Default constructor
     */
    public AdapterDeploymentServiceImpl() {
        super();
    }
    
    /* (non-Javadoc)
     * @see oracle.cloud.connectivity.services.AdapterDeploymentService#deployAdapter(java.io.File)
     */
    @Override
    @Deprecated
    public synchronized AdapterDeployment deployAdapter(File adapterFile) throws ConnectivityServiceException {
        // Delegates to the file-and-flag overload with register set to true.
        return deployAdapter(adapterFile,true);
    }

    /**
     * Checks whether deployment is enabled for the given context
     * @param ctx the current context
     * @return <code>true</code> if deployment is enabled, otherwise <code>false</code>
     */
    private boolean isDeploymentAllowed(ConnectivityServiceContext ctx) {
        // The check is left to ServiceUtils, which reads it from the given context.
        return ServiceUtils.deploymentEnabled(ctx);
    }
    
    /**
     * Helper method to register the deployed adapter
     * @param deployment the adapter deployed
     * @throws ConnectivityServiceException if an error occurs during the registration process
     */
    private void registerAdapter(AdapterDeployment deployment) throws ConnectivityServiceException {
        // A new registration service is looked up on each call, so registration uses whatever
        // context is held when the call is made.
        AdapterRegistrationService registrationService = getRegistrationService();
        registrationService.registerAdapter(deployment);
    }

    /**
     * Helper method to get the adapter registration service
     * @return the registration service.
     * @throws ConnectivityServiceException if an error occurs getting the registration service
     */
    private AdapterRegistrationService getRegistrationService() throws ConnectivityServiceException {
        ConnectivityServiceContext context = ConnectivityServiceContextHolder.getContext();
        // With no held context, a fallback is built with a null first argument and the JVM default
        // locale; this differs from the no-argument fallback used in the file-and-flag overload.
        if (context == null) context = new ConnectivityServiceContext(null, Locale.getDefault());

        ConnectivityServiceFactory serviceFactory = new ConnectivityServiceFactory(context);
        return serviceFactory.getAdapterRegistrationService();
    }

    /* (non-Javadoc)
     * @see oracle.cloud.connectivity.services.AdapterDeploymentService#deployAdapter(java.lang.String, byte[])
     */
    @Override
    @Deprecated
    public synchronized AdapterDeployment deployAdapter(String name, byte[] adapterData) throws ConnectivityServiceException {
        // The trim makes whitespace-only names fail as well: "  " trims to length 0 and is
        // rejected before anything is deployed.
        if (name == null || name.trim().length() == 0)
            throw new ConnectivityServiceException ("Invalid file name for uploaded data. Filename cannot be null or empty");
        ConnectivityServiceContext context = ConnectivityServiceContextHolder.getContext();
        
        // Validation stays off when no context is held; otherwise the context decides.
        boolean validate = false;
        if (context != null) {
            validate = context.isAdapterValidationEnabled();
        }
        
        // The factory receives the held context even when it is null.
        AdapterArtifactDeploymentManager manager = new CloudAdapterDeploymentManagerFactory().getAdapterDeploymentManager(context);
        AdapterDeployment deployment =  manager.deployArtifact(adapterData, name, validate);
        // The status is set before registration, so if registerAdapter throws, the artifact is
        // already deployed and the exception reaches the caller.
        deployment.setDeploymentStatus(AdapterDeployment.DEPLOYMENT_STATE.DEPLOYED.toString());
        registerAdapter(deployment);
        return deployment;
    }

    /* (non-Javadoc)
     * @see oracle.cloud.connectivity.services.AdapterDeploymentService#deployAdapter(java.io.File, boolean)
     */
    @Override
    @Deprecated
    public synchronized AdapterDeployment deployAdapter(File adapterFile,boolean register) throws ConnectivityServiceException {
        ConnectivityServiceContext ctx = ConnectivityServiceContextHolder.getContext();
        if (ctx == null) ctx = new ConnectivityServiceContext();
        
        // The check runs before the file is read, so nothing is read when deployment is disabled.
        if (!isDeploymentAllowed(ctx))
            throw new ConnectivityServiceException("Deployment is disabled for this server.");

        try {
            // Reads the whole archive into memory; an IOException is rethrown with the absolute
            // path in the message.
            byte[] content = Files.readAllBytes(adapterFile.toPath());
            // Only the bare file name is passed on as the archive name. Validation is then decided
            // by the byte-array overload from the held context, not from the fallback context
            // built above.
            return deployAdapter(adapterFile.getName(), content);
        } catch (IOException e) {
            throw new ConnectivityServiceException ("Unable to read from file " + adapterFile.getAbsolutePath(), e);
        }
    }

    /* (non-Javadoc)
     * @see oracle.cloud.connectivity.services.AdapterDeploymentService#undeploy(java.lang.String, java.lang.String)
     */
    @Override
    @Deprecated
    public synchronized AdapterDeployment undeploy(String id, String version) throws ConnectivityServiceException {
        CloudAdapterDeploymentManager manager = new CloudAdapterDeploymentManager();
        // The lookup comes first, so an unknown id/version pair returns null without touching
        // registration.
        AdapterDeployment deployment = manager.getDeployedArtifact(id, version);
        if (deployment != null) {
            // Unregistration by adapter id happens before the artifact is removed.
            unregisterAdapter(deployment);
            deployment = manager.undeployArtifact(id, version);
            // The returned object is the one from undeployArtifact, with its active flag and both
            // statuses reset.
            deployment.setActiveDeployment(false);
            deployment.setDeploymentStatus(AdapterDeployment.DEPLOYMENT_STATE.UNDEPLOYED.toString());
            deployment.setRegistrationStatus(AdapterRegistrationService.REGISTRATION_STATUS.NOT_REGISTERED.toString());
            return deployment;
        }
        return null;
    }

    /**
     * Helper method to unregister the deployed adapter
     * @param dep the adapter deployed
     * @throws ConnectivityServiceException if an error occurs during the unregistration process
     */
    private void unregisterAdapter(AdapterDeployment dep) throws ConnectivityServiceException {
        AdapterRegistrationService registrationService = getRegistrationService();
        registrationService.unregisterAdapter(dep.getAdapterID());
    }

    /**
     * Get all deployed versions for the given adapter id
     * @param id the id of the adapter
     * @return the set of versions deployed for the given adapter.
     */
    @Override
    @Deprecated
    public Set<Version> getAllDeployedVersions(String id) {
        // Returns at most one version, that of the active deployment; lookup failures are logged
        // and yield an empty set.
        serviceLogger.warning("getAllDeployedVersions is deprecated and should not be called. Results in unnecessary performance overhead.");
        Set<Version> deployedVersions = new HashSet<Version>();
        CloudAdapterDeploymentManager manager = new CloudAdapterDeploymentManager();
        try {
            AdapterDeployment deployment = manager.getActiveDeployment(id);
            if (deployment != null) {
                deployedVersions.add(deployment.getVersion());
            }
        } catch (ConnectivityServiceException e) {
            serviceLogger.log(Level.SEVERE, "Failed getting deployed versions for " + id, e);
        }
        return deployedVersions;
    }

    /* (non-Javadoc)
     * @see oracle.cloud.connectivity.services.AdapterDeploymentService#listDeployments(java.lang.String)
     */
    @Override
    public Set<AdapterDeployment> listDeployments(String adapterID) throws ConnectivityServiceException {
        CloudAdapterDeploymentManager manager = new CloudAdapterDeploymentManager();
        Set<AdapterDeployment> deployments = new HashSet<AdapterDeployment>();
        
        // The results are copied into a new set, so callers can change it without touching the
        // manager's data.
        deployments.addAll(manager.getDeployedArtifacts(adapterID));
        return deployments;
    }
    
    @Override
    public Set<AdapterDeployment> listDeployments() throws ConnectivityServiceException {
        CloudAdapterDeploymentManager manager = new CloudAdapterDeploymentManager();
        Set<AdapterDeployment> deployments = new HashSet<AdapterDeployment>();
        
        deployments.addAll(manager.getAllDeployments());
        return deployments;
    }
    
    
    @Override
    public synchronized Set<AdapterDeployment>  deployCCSAdapters() throws ConnectivityServiceException {
        ConnectivityServiceContext context = ConnectivityServiceContextHolder.getContext();
        // Marks the context's deployment content type as JSON, which matches the payload that
        // deployCCSAdapter sends.
        context.setContextObject("deploymnetContentType", "application/json");
        Set<AdapterDeployment>  failedDeployments = new HashSet<AdapterDeployment>();
        // Returns only the deployments that failed; blacklisted, already deployed and successfully
        // deployed items are not in the returned set.
        OCDLs ocdls = CCSUtils.getAppDefinitions();
        List<Item> list = ocdls.getItems();
        for (Item i: list) {
            //Only consider applications in the active state.
            if (i.getId() != null && i.getState().equals("active")) {
                // The deployment list is reread for each item, so adapters deployed earlier in
                // this loop count as already deployed.
                Set<AdapterDeployment> deployments = listDeployments();
                boolean alreadyDeployed = false;
                Iterator<AdapterDeployment> iter = deployments.iterator();
                while (iter.hasNext()) {
                    AdapterDeployment ad = iter.next();
                    // An item counts as deployed when some deployment's plugin config adapter name
                    // equals the item id; the cast assumes every plugin config is an
                    // AdapterPluginConfig.
                    if (((AdapterPluginConfig)ad.getPluginConfig()).getAdapterName().equals(i.getId())) {
                        alreadyDeployed = true;
                        break;
                    }
                }
                //If adapter already deployed skip deploying again.
                if (!alreadyDeployed) {
                    // Blacklisted types are skipped without being reported as failures.
                    if (!CCSUtils.isAdapterBlackListed(i.getType())) {
                        CCSUtils.getAppDefinitionIcon(i);
                        AdapterDeployment deployment  =  deployCCSAdapter(i);
                        // A null result means deployCCSAdapter failed; a placeholder is built so
                        // the caller can still show the item with FAILED status.
                        if ( deployment == null){
                            deployment = new AdapterDeployment();
                            deployment.setRegistrationStatus(AdapterDeployment.DEPLOYMENT_STATE.FAILED.toString());
                            deployment.setAdapterID(i.getId());
                            AdapterPluginConfig pluginConfig = new AdapterPluginConfig();
                            pluginConfig.setDisplayName(i.getTitle());
                            deployment.setPluginConfig(pluginConfig);
                            // The version is built from the major part only; for example, a major
                            // of 2 gives the version "2".
                            String deployedVersion = i.getVersion().getMajor().toString();
                            if(deployedVersion == null){
                                deployedVersion = "1.0.0";
                            }
                            deployment.setVersion(new Version(deployedVersion));
                            // The signature is the decimal hash of the id; for example, the id
                            // "abc" gives "96354".
                            deployment.setSignature(String.valueOf(i.getId().hashCode()));
                            failedDeployments.add(deployment);
                        }
                    }
                } 
            }
        }
        return failedDeployments;
    }
    
    /**
     * Serializes the item to JSON, deploys the bytes under the fixed archive name without
     * validation, marks the deployment DEPLOYED and registers it. Any serialization, I/O,
     * deployment or registration failure is logged and turned into null. A registration failure
     * therefore also returns null, even though the artifact was deployed.
     */
    private AdapterDeployment deployCCSAdapter (Item i) {
        ConnectivityServiceContext context = ConnectivityServiceContextHolder.getContext();
        AdapterArtifactDeploymentManager manager = new CCSAdapterDeploymentManager(context);
        AdapterDeployment deployment = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            // The item is serialized twice, once for this log line and once for the deployment
            // payload.
            serviceLogger.log(Level.FINEST,mapper.writeValueAsString(i));
            deployment = manager.deployArtifact(mapper.writeValueAsString(i).getBytes(), CLOUDADAPTER_JAR,false);
            deployment.setDeploymentStatus(AdapterDeployment.DEPLOYMENT_STATE.DEPLOYED.toString());
            registerAdapter(deployment);
            return deployment;
        } catch (JsonGenerationException e) {
            serviceLogger.log(Level.SEVERE, e.getMessage(), e);
        } catch (JsonMappingException e) {
            serviceLogger.log(Level.SEVERE, e.getMessage(), e);
        } catch (IOException e) {
            serviceLogger.log(Level.SEVERE, e.getMessage(), e);
        } catch (ConnectivityServiceException e) {
            serviceLogger.log(Level.SEVERE, e.getMessage(), e);
        }
        return null;
    }
    
    
    /**
     * Asks the agent group for one plugin's config through the registerCustomAdapter command. An
     * Exception object or null in the reply becomes a failure; anything else is cast to a map. The
     * outer catch wraps every exception, including those thrown inside, so callers receive them
     * nested in a new ConnectivityServiceException.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getCustomAdapterDetailsFromAgent(String pluginId, String agentGroupId) throws ConnectivityServiceException {
    	try {
			Properties props = new Properties();
			props.put("cmd", "getAdapterPluginConfig");
			props.put("pluginID", pluginId);
			Object response = AgentUtil.sendCommandToAgent(agentGroupId, "registerCustomAdapter", props);
			if (response instanceof Exception) {
				throw new ConnectivityServiceException((Exception) response);
			} else if(response == null){
				throw new ConnectivityServiceException(
						"Adapter Registration Failed...!!! Unable to fetch response from Agent Instance. Please check the agent logs.");
        	}
			// The unchecked cast checks only that the reply is a Map; the types of its entries are
			// checked only where they are read.
			return (Map<String, Object>) response;
		} catch (Exception e) {
		    throw new ConnectivityServiceException(e);
		}
    }
    
    /**
     * Returns the plugin ids the agent group offers, minus those already registered here. The
     * agent's reply list is filtered in place, so it must allow removal.
     */
    @SuppressWarnings("unchecked")
    public List<String> listAdapterPlugins(String agentGroupId) throws ConnectivityServiceException {
		try {
			Properties props = new Properties();
			props.put("cmd", "getAllPlugins");
			Object response = AgentUtil.sendCommandToAgent(agentGroupId, "registerCustomAdapter",
					props);
			if (response instanceof Exception) {
                throw new ConnectivityServiceException((Exception) response);
			} else if (response == null) {
				throw new ConnectivityServiceException(
						"nable to fetch plugins information from Agent Instance. Please check the agent logs.");

			}
			List<String> remotePluginList = (List<String>) response;
			filterCloudPlugins(remotePluginList);
			return remotePluginList;
		} catch (Exception e) {
		    throw new ConnectivityServiceException(e);
        }	
    }
    
    @Override
    public synchronized AdapterDeployment deployAdapter(String pluginId,String agentGroupId) throws ConnectivityServiceException {
        ConnectivityServiceContext context = ConnectivityServiceContextHolder.getContext();
        context.setContextObject("deploymnetContentType", "application/json");
        AdapterPluginConfig adapterPluginConfig = null;
        // The agent's reply must hold the config text under "adapterConfig" and the jar bytes
        // under "adapterContent".
        Map<String, Object> responseMap = getCustomAdapterDetailsFromAgent(pluginId,agentGroupId);
        String pluginConfigAsString = (String) responseMap.get("adapterConfig");
        try {
            adapterPluginConfig = AdapterPluginConfig.fromContentString(pluginConfigAsString);
        } catch (Exception e) {
           // Parse failures are rethrown with the message only, without the original cause.
           throw new ConnectivityServiceException(e.getMessage());
        }
        byte[] adapterPluginJar =  (byte[]) responseMap.get("adapterContent");
        
        
        CustomAdapterDeploymentManager manager = new CustomAdapterDeploymentManager(context);
        // A null deployment means the custom deployment failed; the code below then builds a
        // FAILED placeholder instead of throwing.
        AdapterDeployment deployment  =  manager.deployCustomAdapter(adapterPluginConfig,adapterPluginJar);
        if (deployment != null) {
            deployment.setDeploymentStatus(AdapterDeployment.DEPLOYMENT_STATE.DEPLOYED.toString());
            //Register the Adapter deployment.
            registerAdapter(deployment);
        }
        if ( deployment == null){
            deployment = new AdapterDeployment();
            deployment.setRegistrationStatus(AdapterDeployment.DEPLOYMENT_STATE.FAILED.toString());
            AdapterPluginConfig pluginConfig = new AdapterPluginConfig();
            pluginConfig.setDisplayName(adapterPluginConfig.getDisplayName());
            deployment.setAdapterID(adapterPluginConfig.getAdapterName());
            // Id, display name and signature come from the parsed config; for example, an adapter
            // name of "abc" gives the signature "96354".
            deployment.setSignature(String.valueOf(adapterPluginConfig.getAdapterName().hashCode()));
            
            String deployedVersion = adapterPluginConfig.getPluginVersion();
            deployment.setPluginConfig(pluginConfig);
            // A config without a plugin version is reported as version "1.0.0".
            if(deployedVersion == null){
                deployedVersion = "1.0.0";
            }
            deployment.setVersion(new Version(deployedVersion));
        }
        return deployment;
    }
    
    @Override
    public synchronized AdapterDeployment undeployAdapter(String pluginId) throws ConnectivityServiceException {
        ConnectivityServiceContext context = ConnectivityServiceContextHolder.getContext();
        CustomAdapterDeploymentManager manager = new CustomAdapterDeploymentManager(context);
        // The lookup uses a null version, so the match is by plugin id alone; an unknown id
        // returns null without unregistering anything.
        AdapterDeployment deployment = manager.getDeployedArtifact(pluginId, null);
        if (deployment != null) {
            // Unregistration happens before the custom adapter is removed, in the same order as
            // undeploy.
            unregisterAdapter(deployment);
            deployment = manager.undeployCustomAdapter(pluginId);
            deployment.setRegistrationStatus(AdapterRegistrationService.REGISTRATION_STATUS.NOT_REGISTERED.toString());
            deployment.setDeploymentStatus(AdapterDeployment.DEPLOYMENT_STATE.UNDEPLOYED.toString());
        }
        if (deployment == null) return null;
        return deployment;
    }
    
    
    /**
     * The ids come from a new registration service built from the held context, or from the
     * fallback context.
     */
    private List<String> getRegisteredPlugins()
			throws ConnectivityServiceException {
    	AdapterRegistrationService registrationService = getRegistrationService();
		return registrationService.getRegisteredPluginIDs();	
	}

    
    /**
     * Removes the plugins that are already registered from the given list.
     * @param pluginIdList the plugin ids to filter
     * @throws ConnectivityServiceException if the registered plugins cannot be read
     */
    private void filterCloudPlugins(List<String> pluginIdList) throws ConnectivityServiceException {
		// The registered list is read once; each contains call then scans it.
		List<String> registeredPlugins = getRegisteredPlugins();
		// Removing through the iterator avoids a ConcurrentModificationException; for example, [a,
		// b, c] with b registered leaves [a, c].
		for (Iterator<String> i = pluginIdList.iterator(); i.hasNext();) {
			String pluginId = i.next();
			if (registeredPlugins.contains(pluginId)) {
				i.remove();
			}
		}
	}

}

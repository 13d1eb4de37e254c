/*
 * Registers cloud adapter plug-ins and records them in memory and in persistence. Plug-ins are
 * either descriptors found on the class path or stored deployments; each one is validated, its
 * factory and optional UI provider are loaded, and its persisted ApplicationType is created or
 * updated. All registration state lives in static maps keyed by the lowercased plug-in ID, so
 * every instance shares it. registerAdapter fills those maps, unregisterAdapter and reset drain
 * them, and the lookup methods only read them, so lookups find nothing until registration has run.
 * registerAdapters does the class-path scan and the redeployment of stored deployments once,
 * behind a static flag that only reset clears.
 */
package oracle.cloud.connectivity.services;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;

import oracle.cloud.adapter.common.CloudAdapterInfo;
import oracle.cloud.adapter.common.CloudAdapterRegistry;
import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.ApplicationType;
import oracle.cloud.connectivity.ApplicationTypeBuilder;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.InstallSource;
import oracle.cloud.connectivity.persistence.PersistenceException;
import oracle.cloud.connectivity.services.validation.CloudAdapterValidator;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginConfig;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudAdapterErrorCode;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapterFactory;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorCode;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;

/**
 * Instances differ only in the ApplicationTypesService they hold; the maps, the flag and the
 * logger are static, so an adapter registered through one instance is visible through any other.
 */
public class AdapterRegistrationServiceImpl implements
        AdapterRegistrationService {

    /**
     * Read once when the class is initialised, so changing the system property later has no
     * effect; when true, updateApplicationType persists the rebuilt type even when the revisions
     * match.
     */
    private static final boolean FORCE_REGISTRATION = isAdapterRegistrationForced();
    
    /**
     * The UI provider API is named by string and resolved by reflection in
     * registerUIProviderClass, so this class loads and runs when that API is absent.
     */
    private static final String UI_PROVIDER_REGISTRY = 
        "oracle.tip.tools.adapters.cloud.api.CloudAdapterProviderRegistry";

    private static final String UI_PROVIDER =
        "oracle.tip.tools.adapters.cloud.api.CloudAdapterUIProvider";

    private static final String UI_PROVIDER_REGISTRATION_METHOD = "registerProvider";

    private static final String DEFAULT_REVISION = "1.0";

    /**
     * Set by either constructor and used to validate, find, create, update and remove persisted
     * ApplicationTypes and to clear their cache.
     */
    private ApplicationTypesService applicationTypesService;
    // map of plugin id(applicationName) to AdapterFactory
    private static Map<String, CloudApplicationAdapterFactory> registeredAdapters = new HashMap<String, CloudApplicationAdapterFactory>();
    // map of plugin id(applicationName) to CloudApplicationAdapterFactory
    private static Map<String, CloudApplicationAdapterFactory> pluginIDToAdapterMap = new HashMap<String, CloudApplicationAdapterFactory>();
    // map of plugin id(applicationName) to AdapterPluginConfig
    private static Map<String, AdapterPluginConfig> pluginIDToConfigMap = new HashMap<String, AdapterPluginConfig>();

    /**
     * Lowercased plug-in ID mapped to the URL string of the cloud-adapter.xml it was scanned from;
     * only scanAdapters fills it, and a later descriptor with the same ID overwrites the earlier
     * path.
     */
    private static Map<String, String> pluginIDToDeploymentPathMap = new HashMap<String, String>();

    /**
     * Volatile so a value written by one thread is seen by others; registerAdapters sets it in a
     * finally block and only reset sets it back to false.
     */
    private static volatile boolean adaptersRegistered = false;

    /**
     * Static and reassigned by each constructor, so the most recently built instance decides which
     * logger all instances write to.
     */
    private static Logger logger;

    /**
     * Reuses the thread's current ConnectivityServiceContext, or creates one and installs it in
     * the holder so later code on this thread finds it. The context's logger is used when present;
     * the ApplicationTypesService is then built from that context.
     */
    public AdapterRegistrationServiceImpl() throws ConnectivityServiceException {
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext != null) {
            logger = serviceContext.getLogger();            
        } else {
            serviceContext = new ConnectivityServiceContext();
            ConnectivityServiceContextHolder.setContext(serviceContext);
        } 
            
        // When a fresh context was created, logger still holds whatever an earlier instance set,
        // which is null on first use, hence the fallback.
        if (logger == null) {
            logger = Logger.getLogger("oracle.soa.adapter.cloud");
        }
        logger.fine("Instantiating AdapterRegistrationService with no arguments from classloader " + Thread.currentThread().getContextClassLoader().toString());
        initializeApplicationType(serviceContext);
    }
    
    private void initializeApplicationType(ConnectivityServiceContext serviceContext) throws ConnectivityServiceException {
        // The factory is bound to the given context, so the service it returns works with that
        // context's settings.
        ConnectivityServiceFactory factory = new ConnectivityServiceFactory(serviceContext);
        applicationTypesService = factory.getApplicationTypesService();
    }

    /**
     * This method registers the adapter and returns the applicationID(ApplicationType) for the same.
     *
     * @param config The CPI config of the CPI adapter to be registered.
     * @param classLoader The deployment classloader, or null for adapters found on the classpath
     * @return the ID of the ApplicationType of the adapter
     * @throws ConnectivityServiceException
     */
    private String registerAdapter(AdapterPluginConfig config, ClassLoader classLoader) throws ConnectivityServiceException {
        // Steps run in a fixed order: validate, lowercase, skip class-path duplicates, load
        // classes, create or update the persisted type, and only then record the config and the
        // registry entry. If a step throws, later steps are skipped, so the factory maps can
        // already hold an entry for an ID while pluginIDToConfigMap does not.
        try {
            ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
            if (serviceContext != null) {
                // CONVERT_NLS_TOKEN is set to false on the thread's context before the validator
                // and the ApplicationTypesService are called, and nothing here restores it
                // afterwards.
                serviceContext.setContextObject(ServiceConstants.CONVERT_NLS_TOKEN, Boolean.FALSE);
            }
            
            String applicationName = config.getAdapterName();
            // A blank name is rejected first because the name becomes the key of every map, the
            // registry entry and the persisted type name.
            if (applicationName == null || applicationName.trim().length() == 0) {
                throw new ConnectivityServiceException("Null or empty applicationName found!");
            }
            
            // A deployment class loader marks the adapter PRIVATE; class-path adapters, which pass
            // null, become PREINSTALLED, which unregisterAdapter later refuses to remove.
            InstallSource installSource = classLoader != null ? InstallSource.PRIVATE : InstallSource.PREINSTALLED;
            
            CloudAdapterValidator validator = new CloudAdapterValidator();
            // Validation sees the name in its original case; a non-null ErrorDetail aborts
            // registration inside the thrown exception.
            ErrorDetail error = validator.validate(config, applicationTypesService, installSource);
            if (null != error) {
                throw new ConnectivityServiceException(error);
            }

            // Lowercased after validation so that "CRM" and "crm" share one key in the maps, the
            // registry and the persisted type lookup.
            applicationName = applicationName.toLowerCase();

            // Only class-path adapters get this duplicate check. For example, two jars that both
            // describe "crm" with the same on-premise flag: the second call finds the first config
            // and its persisted type and returns that type's ID without loading classes. If the
            // flags differ, the second one proceeds and replaces the first; a deployment always
            // reloads and overwrites.
            if (classLoader == null) {
                // skip a duplicate of an adapter already registered from the classpath
                AdapterPluginConfig cachedPlugin = pluginIDToConfigMap.get(applicationName);
                if (cachedPlugin != null ) {
                    if (cachedPlugin.isOnPremise() == config.isOnPremise()) {
                        ApplicationType type =
                            applicationTypesService.findApplicationTypeByName(applicationName);
                        if (type != null) {    
                            logger.info("A cloud adapter plugin with plugin ID "+applicationName+" has already been registered. The duplicate adapter will not be registered.");
                            return type.getId();

                        }
                    }
                }    
                
            }
            
            // load all the design-time classes now
            loadDesigntimeClasses(config, applicationName, classLoader);
            
            logger.info("Attempting to register adapter for application " + applicationName);
            
            ApplicationType type =
                applicationTypesService.findApplicationTypeByName(applicationName);
            if (type == null) {
                logger.info("No application "+applicationName + " found in config framework. Creating new entry.");
            } else {
                logger.info("Application already registered with name "+applicationName+" will be used with adapter");
            }

            // Create application type in persistence if is not already present
            String applicationID = null;
            
            // A missing type is created through registerNewAdapter. An existing type gets the
            // current install source on the object, but updateApplicationType writes it back only
            // when the revision changed or registration is forced.
            if (type == null) {
                logger.info("No existing ApplicationType found for " + applicationName);
                applicationID = registerNewAdapter(config, installSource);  
            } else {
                logger.info("ApplicationType found for " + applicationName + " with ID " + type.getId());
                applicationID = type.getId();
                // update install source
                type.setInstallSource(installSource);
                updateApplicationType(type, config); 
                                              
            }
            
            // Recorded only after persistence succeeded; findAdapterPluginConfig and
            // unregisterAdapter depend on this entry to treat the adapter as registered.
            pluginIDToConfigMap.put(applicationName, config);
            
            // The registry entry keeps the registration time in milliseconds and the class loader,
            // which is null for class-path adapters.
            CloudAdapterInfo info = new CloudAdapterInfo(applicationName,new Date().getTime(), classLoader);
            CloudAdapterRegistry.registerAdapter(applicationName, info);
                
            return applicationID;

        } catch (ConnectivityServiceException e) {
            // Rethrown unchanged so an ErrorDetail from validation or loading reaches the caller
            // intact; any other exception is wrapped with its message.
            throw e;
        } catch (Exception e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        }
    }

    /**
     * Instantiates the factory first and then, if the config names one, registers the UI provider.
     * Any exception from loading the factory, such as ClassNotFoundException or a failed cast,
     * becomes an ERR_REGISTRATION detail whose parameters are the adapter name and the cause's
     * message. UI provider failures are caught inside registerUIProviderClass and never reach this
     * catch.
     */
    private void loadDesigntimeClasses(AdapterPluginConfig config,
                                       String adapterName,
                                       ClassLoader cl) throws ConnectivityServiceException {
        
        try {
            // set the adapter factory and register with config framework
            addAdapterFactory(adapterName, config, cl);

            String uiProviderClass = config.getWebUIProviderClass();
            // register the UI Provider class
            if (uiProviderClass != null) {
                logger.info("UIProviderClass "+uiProviderClass+ " found for adapter "+adapterName);
                registerUIProviderClass(uiProviderClass, adapterName, cl);
            } 
        } catch(Exception e) {
            ErrorCode errorCode = CloudAdapterErrorCode.ERR_REGISTRATION;
            String errorMessage = CloudAdapterErrorCode.getLocalizedMessage(errorCode.getResourceBundle(), errorCode.getMessageId(), new String[]{adapterName, e.getMessage()});
            ErrorDetail errorDetail = new ErrorDetail(errorMessage, errorCode.getErrorCode(), e);
            throw new ConnectivityServiceException(errorDetail);
        }
    } 

    /**
     * Class-path entry point: the null loader makes the adapter PREINSTALLED and enables the
     * duplicate check.
     */
    @Override
    public String registerAdapter(AdapterPluginConfig config) throws ConnectivityServiceException {
        return registerAdapter(config, null);
    }
    
    @Override
    public String registerAdapter(AdapterDeployment deployment) throws ConnectivityServiceException {
        // The deployment's status is set on success and on each failure handled below; the
        // IOException comes from the deployment's accessors, not from registration, which wraps
        // its own errors.
        try {
            String applicationID = registerAdapter((AdapterPluginConfig) deployment.getPluginConfig(), deployment.getDeploymentClassloader());
            deployment.setRegistrationStatus(REGISTRATION_STATUS.REGISTERED.toString());
            return applicationID;

        } catch (ConnectivityServiceException e) {
            deployment.setRegistrationStatus(REGISTRATION_STATUS.REGISTRATION_FAILED.toString());
            throw e;
        } catch (IOException e) {
            ErrorDetail ed = new ErrorDetail(e.getMessage(), e);
            deployment.setRegistrationStatus(REGISTRATION_STATUS.REGISTRATION_FAILED.toString());
            throw new ConnectivityServiceException(ed);
        }

    }
    
    /**
     * Only IDs with a config in pluginIDToConfigMap are handled; unknown IDs return false without
     * touching persistence. It refuses pre-installed adapters and adapters still used by
     * connections, then removes the registry entry, the persisted type and all in-memory entries.
     */
    @Override
    public boolean unregisterAdapter(String adapterID) throws ConnectivityServiceException {
        
        AdapterPluginConfig config = findAdapterPluginConfig(adapterID);
        if (config == null) {
            // adapter plugin not registered - return
            return false;
        }
        
        try {
            ApplicationType applicationType = applicationTypesService.findApplicationTypeByName(adapterID);
            
            // A missing install source is treated the same as PREINSTALLED, so such an adapter
            // cannot be unregistered.
            if (applicationType.getInstallSource() == null || applicationType.getInstallSource().equals(InstallSource.PREINSTALLED)) {
                throw new ConnectivityServiceException("Unable to unregister adapter "+adapterID + ". This adapter is pre-installed. ");
            }
            
            // verify that there are no connections using this adapter
            List<ApplicationInstance> instances = getApplicationInstancesForType(applicationType.getName().toLowerCase());
            if (instances != null && instances.size() > 0) {
                throw new ConnectivityServiceException("Unable to unregister adapter "+adapterID + ". " + instances.size() + " connections exist for this adapter. You must delete these connections before attempting to unregister/undeploy");
            }
            
            logger.info("Beginning unregistration of adapter " + adapterID + " ====================");
            
            // A missing registry entry is only logged and removal continues, so an adapter known
            // to the maps but absent from the registry can still be removed.
            if (CloudAdapterRegistry.isRegistered(adapterID.toLowerCase())) {
                CloudAdapterRegistry.unregisterAdapter(adapterID.toLowerCase());
            } else {
                logger.warning("No registration information found for adapter " + adapterID);
            }

            // The persisted type is removed before the maps; if removal throws
            // PersistenceException, the maps keep their entries and the error is wrapped below.
            applicationTypesService.removeApplicationType(adapterID.toLowerCase());
               
            // remove the entries of every map, which are keyed by the lowercase plugin ID

            registeredAdapters.remove(adapterID.toLowerCase());
            pluginIDToAdapterMap.remove(adapterID.toLowerCase());
            pluginIDToConfigMap.remove(adapterID.toLowerCase());
            removePluginDeploymentPath(adapterID.toLowerCase());
            
        } catch (PersistenceException e) {
            throw new ConnectivityServiceException("Unable to find adapter "+adapterID + " in persistent storage", e);
        }
        return false;
    }
    
    /**
     * Loads every instance and removes non-matching ones through the iterator, so the returned
     * list is the service's own list filtered in place; a null list is returned as null.
     */
    private List<ApplicationInstance> getApplicationInstancesForType(String type) throws ConnectivityServiceException {
 
        ApplicationInstancesService service = getApplicationInstanceService();
        try {
            List<ApplicationInstance> instances = service.findAllApplicationInstances();
            if (instances != null) {
                Iterator<ApplicationInstance> itIterator = instances.iterator();
                while (itIterator.hasNext()) {
                    ApplicationInstance inst = itIterator.next();
                    // remove non-matching application instances
                    if (!inst.getApplicationTypeRef().equals(type)) {
                        itIterator.remove();
                    }
                }
            }
            return instances;
        } catch (PersistenceException e) {
            throw new ConnectivityServiceException("Error searching connections for adapter "+type, e);
        }
    }

    private void updateApplicationType(ApplicationType type,
                                       AdapterPluginConfig config) throws PersistenceException {
        // The stored revision is read before the builder runs, so the comparison below uses the
        // persisted value rather than anything the builder sets on the type.
        String persistedPluginVersion = type.getRevision();
        ApplicationTypeBuilder builder = new ApplicationTypeBuilder(config);
        ApplicationType updated =
            builder.applicationType(type).build();
        // The type may be a cached one already localized; the builder put the plug-in's texts,
        // with their NLS tokens, back on it.
        updated.setLocalized(false);

        // For example, stored "1.0" and plug-in "1.1" causes a write, both "1.0" skips it unless
        // forced, and a null stored revision always writes; a skipped write also leaves the new
        // install source unpersisted.
        if(FORCE_REGISTRATION || pluginVersionUpdated(type.getName(), persistedPluginVersion, updated.getRevision())) {
        
            logger.info("AdapterRegistrationServiceImpl::updateApplicationType calling updateApplicationType for [" + type.getName() + "]");
            applicationTypesService.updateApplicationType(updated);
        }
    }
    
    /**
     * Returns true unless the persisted revision is non-null and equal to the new one, so a
     * non-null stored value against a null new value also counts as updated; the method itself
     * only logs.
     */
    private boolean pluginVersionUpdated(String appName, String persistedPluginVersion, String updatedPluginVersion) {
        
        boolean pluginVersionUpdated = true;
        
        if (persistedPluginVersion != null) {
            if (persistedPluginVersion.equals(updatedPluginVersion)) {
                logger.info("AdapterRegistrationServiceImpl::pluginVersionUpdated skipping registration for [" + appName + "] as plugin version of persisted AppType [" + persistedPluginVersion + "] is same as the one configured in the adapter-plugin.xml");
                pluginVersionUpdated = false;
            } else {
                logger.info("AdapterRegistrationServiceImpl::pluginVersionUpdated going ahead with registration for [" + appName + "] as plugin version of persisted AppType [" + persistedPluginVersion + "] is different from the one configured in adapter-plugin.xml [" + updatedPluginVersion + "]");
            }
        } else {
            logger.info("AdapterRegistrationServiceImpl::pluginVersionUpdated going ahead with registration for [" + appName + "] as plugin version is null");
        
        }
        
        return pluginVersionUpdated;
    }

    /**
     * Takes the service directly and skips the context lookup, replacing the shared static logger
     * with the class-named logger for every instance.
     */
    @Deprecated
    public AdapterRegistrationServiceImpl(ApplicationTypesService applicationTypesService) {
        logger = Logger.getLogger(AdapterRegistrationServiceImpl.class.getName());
        logger.info("Instantiating AdapterRegistrationServiceImpl with ApplicationTypeService and classloader " + Thread.currentThread().getContextClassLoader().toString());
        this.applicationTypesService = applicationTypesService;
    }

    @Override
    public List<AdapterPluginConfig> scanAdapters() throws ConnectivityServiceException {
        // Uses the calling thread's context class loader, so which descriptors are found depends
        // on the thread that calls.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        logger.info("Attempting to register adapters with classloader " + loader.toString());
        List<AdapterPluginConfig> adapterConfigs = new ArrayList<AdapterPluginConfig>();
        try {
            // Fetch list of context resources.
            Enumeration<URL> urls = loader.getResources("META-INF/cloud-adapter.xml");
            while(urls.hasMoreElements())
            {
                URL u=urls.nextElement();
                String artifactPath = u.toString();
                logger.info("Loading adapter configuration from "+u.toString());
                AdapterPluginConfig config =  ServiceUtils.loadConfig(u);

               // With cloud.cpi.agent.home set, every descriptor is kept. Otherwise a URL
               // containing "/tmp/", such as "jar:file:/tmp/x.jar!/META-INF/cloud-adapter.xml", is
               // skipped and its path is not recorded.
               if (System.getProperty("cloud.cpi.agent.home") != null) {
                    // for the agent, every adapter found on the classpath is used
                    adapterConfigs.add(config);
                    addPluginDeploymentPath(config, u);                              
                } else {
                    if (artifactPath.contains("/tmp/")) {
                        // outside the agent, skip adapters located under a /tmp/ folder
                        continue;
                    }
                    
                    adapterConfigs.add(config);
                    addPluginDeploymentPath(config, u);  

                } 
            }

        }
        
        catch (Exception e) {
            throw new ConnectivityServiceException(e.getMessage(),e);
        }
        
        StringBuilder sb = new StringBuilder("");
        int count = adapterConfigs!=null? adapterConfigs.size():0;
        for(AdapterPluginConfig config: adapterConfigs){
            sb.append("\n").append(config.getAdapterName());
        }
        logger.fine("**** Showing the list of ["+count+"] Adapter found on classpath ****");
        logger.fine(sb.toString());
        logger.fine("**** End of list ***");
        return adapterConfigs;
    }

    private void addPluginDeploymentPath(AdapterPluginConfig config,
                                         URL u) {
        // Keyed by the lowercased adapter name to match the other maps, so unregisterAdapter and
        // reset can remove the entry by the same key.
        pluginIDToDeploymentPathMap.put(config.getAdapterName().toLowerCase(), u.toString());
    }

    private void removePluginDeploymentPath(String pluginId) {
        pluginIDToDeploymentPathMap.remove(pluginId);
        
    }

    @Override
    public Map<String, String> getAdapterDeploymentPaths() {
        // Returns the live static map, not a copy, so callers see later scans and removals and can
        // change the map themselves.
        return pluginIDToDeploymentPathMap;
    }
    
    /**
     * Reads all META-INF/cloud-adapter.xml embedded in any jars which are on the classpath
     * and registers the adapter plugins found therein.
     * NOTE: Adapters are only registered once unless the service is reset!
     */
    @Override
    public void registerAdapters() throws ConnectivityServiceException {
        
        // The flag is set in finally, so even a failed or partial first run counts as done and
        // later calls skip until reset() clears it.
        try {
            if (!adaptersRegistered) {
    
                List<AdapterPluginConfig> adapterConfigs = scanAdapters();
                for (AdapterPluginConfig config : adapterConfigs) {
                    // Each adapter is registered on its own; any failure, including an Error
                    // caught as Throwable, is logged and the loop continues with the next
                    // descriptor.
                    try {
                        registerAdapter(config);
                        logger.log(Level.FINE, "*** Adapter Registration successful for [" + config.getAdapterName() + "] ***");
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "*** Adapter Registration failed for [" + config.getAdapterName() + "] *** due to [" + e.getMessage() + "]", e);
                        if (logger.isLoggable(Level.FINER)) {
                            logger.log(Level.FINER, e.getMessage(), e);
                        }                        
                    } catch (Throwable e) {
                    logger.log(Level.SEVERE, "*** Adapter Registration failed for [" + config.getAdapterName() + "] *** due to [" + e.getMessage() + "]", e);
                    if (logger.isLoggable(Level.FINER)) {
                        logger.log(Level.FINER, e.getMessage(), e);
                    }
                }

            }
            
            // do we perform re-deployment of adapters?
            
            ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
            // Without a thread context, a "System" context with the default locale is built only
            // for the deployment check and processing; it is not installed in the holder.
            if (serviceContext == null) {
                serviceContext = new ConnectivityServiceContext("System", Locale.getDefault());
            }
                
            // Stored deployments are processed only on the first run, after all class-path
            // adapters, so a deployed plug-in with the same ID overwrites the class-path entries.
            if (ServiceUtils.deploymentEnabled(serviceContext)) {
                
                    processDeployments(serviceContext);
                }
            } else {
                logger.fine("*** Adapters are already registered, skipping ...");    
            }
                
        } finally {
            adaptersRegistered = true;
        }

    }
    
    /**
     * Registers each stored deployment through registerAdapter(AdapterDeployment), which records
     * its status; a failure for one is logged as a warning and the others still run. Exceptions
     * from building the factory or listing deployments propagate to registerAdapters.
     */
    private void processDeployments(ConnectivityServiceContext serviceContext) throws ConnectivityServiceException {

        ConnectivityServiceFactory factory = new ConnectivityServiceFactory(serviceContext);
        AdapterDeploymentService deploymentService = factory.getAdapterDeploymentService();

        logger.info("Attempting to redeploy previously deployed adapters ");
        Set<AdapterDeployment> adapterDeployments = deploymentService.listDeployments();
        if (adapterDeployments.size() > 0) {
            logger.info("Found "+ adapterDeployments.size() + " previously deployed adapters that need to be registered");
        }

        for (AdapterDeployment deployment : adapterDeployments) {
            try {
                registerAdapter(deployment);
                
            } catch (Exception e) {
                logger.warning("Error registering cloud adapter plugin: " + deployment.getAdapterID() + ". Error: " + e.getMessage());
                if (logger.isLoggable(Level.FINER)) {
                    logger.log(Level.FINER, e.getMessage(), e);
                }
            } catch (Throwable e) {
                logger.warning("Error registering cloud adapter plugin: " + deployment.getAdapterID() + ". Error: " + e.getMessage());
                if (logger.isLoggable(Level.FINER)) {
                    logger.log(Level.FINER, e.getMessage(), e);
                }
            }
        }

    }

    private void addAdapterFactory(String applicationName,
                                   AdapterPluginConfig config,
                                   ClassLoader cl) throws ClassNotFoundException,
                                                          InstantiationException,
                                                          IllegalAccessException {
        String adapterFactory = config.getAdapterFactoryClassName();
        
        // With a deployment loader the class is loaded and initialised through it; otherwise the
        // one-argument forName uses this class's own loader.
        Class adapterFactoryClass = cl != null ? Class.forName(adapterFactory, true, cl) : Class.forName(adapterFactory);
        // newInstance needs an accessible no-argument constructor; the cast throws
        // ClassCastException when the class does not implement the factory interface, which
        // loadDesigntimeClasses turns into ERR_REGISTRATION.
        CloudApplicationAdapterFactory factory = (CloudApplicationAdapterFactory)adapterFactoryClass.newInstance();
        // Both maps receive the same instance under the same key, and unregisterAdapter and reset
        // remove them together.
        registeredAdapters.put(applicationName, factory);
        pluginIDToAdapterMap.put(applicationName, factory);
    }

    /**
     * A null config yields an empty ApplicationType rather than null; otherwise the type is built
     * from the config's values.
     */
    public ApplicationType getApplicationType(AdapterPluginConfig config) {
        ApplicationType type = new ApplicationType();
        if (config != null) {
            ApplicationTypeBuilder builder = new ApplicationTypeBuilder(config);
            type = builder.build();
        }
        return type;
    }

    /**
     * Builds the type, sets the install source and creates it. When creation throws
     * PersistenceException, it looks the type up by lowercased name and uses that ID. If the
     * lookup throws, or finds nothing so that getId throws, the error is wrapped and thrown. Any
     * other failure from creation is logged and wrapped.
     */
    private String registerNewAdapter(AdapterPluginConfig config, InstallSource source) throws ConnectivityServiceException {
        logger.fine("*** Registering new Adapter ["+config.getAdapterName().toLowerCase()+"]");
        String appID = null;
        try {
            ApplicationType type = getApplicationType(config);
            type.setInstallSource(source);
            appID = applicationTypesService.createApplicationType(type);
        } catch(PersistenceException pe){
            logger.log(Level.SEVERE,"Unable to register ApplicationType due to ["+pe.getMessage()+"], the adapter will try to read the Application Type from persistence store");
            try{
                // creation failed, try to retrieve the existing applicationType
                ApplicationType type = applicationTypesService.findApplicationTypeByName(config.getAdapterName().toLowerCase());
                appID = type.getId();
            } catch (Exception e){
                throw new ConnectivityServiceException("Unable to find ApplicationType for ["+config.getAdapterName().toLowerCase()+"] due to ["+e.getMessage()+"]",e);
            }
        }catch (Exception e) {
            logger.log(Level.SEVERE,"Unable to register ApplicationType due to ["+e.getMessage()+"]",e);         
            throw new ConnectivityServiceException("Unable to register ApplicationType for ["+config.getAdapterName().toLowerCase()+"] due to ["+e.getMessage()+"]",e);
        } 
        logger.fine("*** Successfully registers new Adapter ["+config.getAdapterName().toLowerCase()+"] with UUID ["+appID+"]");
        return appID;
    }
    
    /**
     * Delegates to ServiceUtils.loadConfig; parsing errors surface as JAXBException.
     */
    @Deprecated
    public static AdapterPluginConfig loadConfig(InputStream is) throws JAXBException {
        return ServiceUtils.loadConfig(is);
    }

    /**
     * The provider interface and the registry are loaded through this class's loader, while the
     * provider class itself comes from the deployment loader when one is given. The registry
     * instance is obtained from its static get() method, and registerProvider is then called with
     * the provider name and a new provider instance.
     */
    private void registerUIProviderClass(String providerClass, String providerName, ClassLoader cl) {
        // in case the UIProvider API is not on the classpath, use reflection to register the UI Provider class
        try {
            logger.info("Attempting to register UI class "+providerClass+" with ApplicationType name "+providerName);
            Class uiProviderClass =
                Class.forName(UI_PROVIDER);
            Class providerToRegister = cl != null ? Class.forName(providerClass, true, cl) : Class.forName(providerClass);
            Class providerRegistry = 
                Class.forName(UI_PROVIDER_REGISTRY);
            Method registryInstanceMethod = providerRegistry.getMethod("get");
            Object registryInstance = registryInstanceMethod.invoke(null);
            Method registrationMethod = providerRegistry.getMethod(UI_PROVIDER_REGISTRATION_METHOD, new Class[] { String.class,uiProviderClass } );
            registrationMethod.invoke(registryInstance, new Object[] {providerName,providerToRegister.newInstance()});
            logger.info("Completed registration of UI class "+providerClass+" with ApplicationType name "+providerName);

        } catch (Exception e) {
            // no UIProvider API on classpath or no UIProviderClass included with plugin
            logger.info("FAILED to register UI class "+providerClass+" with ApplicationType name "+providerName);
            e.printStackTrace();
        } 
    }

    /**
     * Resolves the ID to the persisted type's name, lowercases it and reads the factory map. An
     * unknown ID throws, while a type whose adapter was never loaded in this JVM returns null.
     */
    @Override
    @Deprecated
    public CloudApplicationAdapterFactory findAdapterFactoryByApplicationType(String applicationTypeID) throws ConnectivityServiceException {

        String typeName = null;
        try {
            ApplicationType applicationType =
                applicationTypesService.findApplicationTypeById(applicationTypeID);
            if (applicationType == null) {
                throw new ConnectivityServiceException("No ApplicationType found with ID " +
                                                       applicationTypeID);
            }
            typeName = applicationType.getName();
        } catch (PersistenceException e) {
            throw new ConnectivityServiceException(e.getMessage(),e);
        }

        return registeredAdapters.get(typeName.toLowerCase());
    }
    
    @Override
    public boolean isAdaptersRegistered() {
        return adaptersRegistered;
    }
    
    @Override
    public List<CloudApplicationAdapterFactory> findAllAdapterFactories() throws ConnectivityServiceException {
        // Copies the values into a new list, so changes the caller makes to the list do not reach
        // the map.
        List<CloudApplicationAdapterFactory> factories = new ArrayList<CloudApplicationAdapterFactory>();
        factories.addAll(registeredAdapters.values());
        return factories;
    }
    
    /**
     * Finds a loaded Adapter Factory from the requested plugin's id.
     * @param pluginID The plugin ID.
     */
    @Override
    public CloudApplicationAdapterFactory findAdapterFactoryByPluginID(String pluginID ) throws ConnectivityServiceException{
        // The ID is lowercased so the lookup matches the keys written by registerAdapter.
        return pluginIDToAdapterMap.get(pluginID.toLowerCase());
    }
    
    @Override
    public List<String> getRegisteredPluginIDs() {
        List<String> pluginIDs = new ArrayList<String>();
        // The keys are the lowercased IDs, copied into a new list.
        pluginIDs.addAll(AdapterRegistrationServiceImpl.pluginIDToAdapterMap.keySet());
        return pluginIDs;

    }
              

    @Override
    public AdapterPluginConfig findAdapterPluginConfig(String pluginID) throws ConnectivityServiceException {
        return pluginIDToConfigMap.get(pluginID.toLowerCase());
    }

    /**
     * Clears all four maps and the flag so the next registerAdapters call scans again, then clears
     * the ApplicationTypesService cache when a service is present. CloudAdapterRegistry entries
     * are left as they are.
     */
    @Override
    public void reset() throws ConnectivityServiceException {
        pluginIDToConfigMap.clear();
        pluginIDToAdapterMap.clear();
        registeredAdapters.clear();
        pluginIDToDeploymentPathMap.clear();
        adaptersRegistered = false;
        if (applicationTypesService != null) {
            try {
                applicationTypesService.clearApplicationTypesCache();
            } catch (PersistenceException pex) {
                throw new ConnectivityServiceException(pex);
            }
        }
    }

    /**
     * Finds a loaded Adapter Factory from the requested adapter name.
     * @param applicationName The adapter name.
     */
    @Override
    public CloudApplicationAdapterFactory findAdapterFactoryByApplicationName(String applicationName) throws ConnectivityServiceException{
        // registeredAdapters and pluginIDToAdapterMap always gain and lose the same entries, so
        // this returns the same result as findAdapterFactoryByPluginID.
        return registeredAdapters.get(applicationName.toLowerCase());
    }
    
    /**
     * Static, so callers without an instance can read the shared config map; a null ID returns
     * null instead of failing.
     */
    public static AdapterPluginConfig getAdapterPluginConfigForPlugin(String pluginID) {
        AdapterPluginConfig adapterConfig = null; 
        if (pluginID != null) {
            adapterConfig = pluginIDToConfigMap.get(pluginID.toLowerCase());
        }
        return adapterConfig;
    } 


    public ApplicationInstancesService getApplicationInstanceService() throws ConnectivityServiceException {
        // A context created here is not installed in the holder; it only serves to build the
        // instance service.
        ConnectivityServiceContext ctx = ConnectivityServiceContextHolder.getContext();
        if (ctx == null ) {
            ctx = new ConnectivityServiceContext();
        }
        ConnectivityServiceFactory factory = new ConnectivityServiceFactory(ctx);
        return factory.getApplicationInstanceService();
    }

    /**
     * Only a case-insensitive "true" enables forced registration; an unset property defaults to
     * "false".
     */
    private static boolean isAdapterRegistrationForced() {
        String forceRegistration = System.getProperty(ServiceConstants.FORCE_REGISTRATION, "false");
        return "true".equalsIgnoreCase(forceRegistration);
    }

}

/*
 * Builds DiscoveryService objects as dynamic proxies that pass calls to a cloud adapter created on
 * first use. The public getDiscoveryService overloads find a CloudApplicationAdapterFactory in one
 * of two ways: from a persisted ApplicationInstance, using its type reference or its legacy type
 * id, or from an AdapterPluginContext, using its plugin ID. They take their services from the
 * thread's bound ConnectivityServiceContext when there is one, and otherwise build default
 * DAO-backed implementations. The private handler answers a fixed set of method names itself,
 * covering connection building, metadata browsing, query, activation, caching and subscriptions,
 * and forwards every other call to the adapter by reflection. Before each call it makes sure the
 * adapter and its plugin context exist.
 */
package oracle.cloud.connectivity.services;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.cloud.adapter.api.activation.HandlesActivation;
import oracle.cloud.adapter.api.util.NetworkUtil;
import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.ApplicationType;
import oracle.cloud.connectivity.Attachment;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.MapValues;
import oracle.cloud.connectivity.NVPair;
import oracle.cloud.connectivity.persistence.CloudConnectivityDAOFactory;
import oracle.cloud.connectivity.persistence.PersistenceException;
import oracle.tip.tools.ide.adapters.cloud.api.connection.CloudConnection;
import oracle.tip.tools.ide.adapters.cloud.api.metadata.CloudMetadataBrowser;
import oracle.tip.tools.ide.adapters.cloud.api.model.AdapterArtifactHandler;
import oracle.tip.tools.ide.adapters.cloud.api.model.HandlesBackgroundMetadataDownload;
import oracle.tip.tools.ide.adapters.cloud.api.model.HandlesBackgroundMetadataDownloadRoleAware;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginConfig;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContextFactory;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudAdapterErrorCode;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapter;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapterException;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapterFactory;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;
import oracle.tip.tools.ide.adapters.cloud.api.query.QuerySupport;
import oracle.tip.tools.ide.adapters.cloud.api.service.FileSystemService;
import oracle.tip.tools.ide.adapters.cloud.api.service.MetadataCacheService;

/**
 * This factory class is used to create implementations of the DiscoveryService
 * core service hiding the complexity of creating the underlying objects
 *
 * All of the create methods will try to use the ConnectivityServiceContext
 * related services which alows applications to customize the services used.
 */
public class DiscoveryServiceFactory {

    public static final String CCAPI_PROTOCOL = "ccapi";

    /**
     * Finds the ApplicationType for an instance. When applicationTypeRef is set it wins and is
     * looked up by name; the legacy applicationType id is used only when applicationTypeRef is
     * null. The method throws when neither property is set or the lookup returns null, so callers
     * never receive a null type.
     */
    private static ApplicationType lookupApplicationType(ApplicationTypesService typeService,ApplicationInstance instance)
        throws ConnectivityServiceException, PersistenceException {
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        String typeRef = instance.getApplicationTypeRef();
        ApplicationType type = null;
        if (typeRef == null) {
            String id = instance.getApplicationType();
            if (id == null) {
                throw new ConnectivityServiceException("Invalid ApplicationInstance. Missing applicationTypeRef property");
            } else {
                if (serviceContext != null) {
                    // The bound context is needed only for this warning; without one the
                    // deprecated path runs with no log entry.
                    Logger logger = serviceContext.getLogger();
                    logger.warning("Using deprecated property applicationType. Should use applicationTypeRef instead");
                }
                type = typeService.findApplicationTypeById(id);
            }
        } else {
            type = typeService.findApplicationTypeByName(typeRef);
        }
        if (type == null) {
            throw new ConnectivityServiceException("No ApplicationType found for the instance " + instance.getDisplayName());
        }
        return type;
    }

    /**
     * Creates a proxy for a persisted instance. The type service comes from the bound context when
     * there is one, or is a default DAO-backed implementation otherwise. The adapter factory is
     * looked up before the type, so adapter registration has already run even if the type lookup
     * then throws.
     */
    public static DiscoveryService getDiscoveryService(ApplicationInstance instance) throws ConnectivityServiceException {
        // Rejected here because getAdapterFactory reads properties of the instance without a null
        // check.
        if (instance == null) {
            throw new ConnectivityServiceException("Unable to create DiscoveryService for null connection instance");
        }
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        ConnectivityServiceFactory factory = null;
        ApplicationTypesService typeService = null;
        if (serviceContext != null) {
            // A new ConnectivityServiceFactory is built around the bound context on each call;
            // nothing is cached between calls.
            factory = new ConnectivityServiceFactory(serviceContext);
            typeService = factory.getApplicationTypesService();
        }
        else {
            //Use the default ApplicationTypesService
            typeService = new ApplicationTypesServiceImpl(CloudConnectivityDAOFactory.DEFAULT_FACTORY);
        }
        // The result may be null when no adapter is registered for the instance's type; the
        // handler then tries to build a factory from deployments on its first call.
        CloudApplicationAdapterFactory adapterFactory = getAdapterFactory(typeService,instance);

        try {
        		ApplicationType applicationType = lookupApplicationType(typeService,instance);
	        // Only the type, the instance and the factory are stored here; the adapter is not
	        // created until the first method call on the proxy.
	        InvocationHandler handler =
	                       new DiscoveryServiceInvocatonHandler(applicationType,instance, adapterFactory);

	          // The proxy implements DiscoveryService only and is defined in that interface's
	          // class loader.
	          return (DiscoveryService)Proxy.newProxyInstance(DiscoveryService.class.getClassLoader(),
	                                                          new Class[] { DiscoveryService.class },
	                                                          handler);
        } catch (PersistenceException e) {
             // Persistence failures from the type lookup reach callers as
             // ConnectivityServiceException, with the same message and the original as cause.
             throw new ConnectivityServiceException(e.getMessage(),e);
        }
    }

    /**
    * @deprecated Use getDiscoveryService(ApplicationInstance) instead.
    */
    @Deprecated
    public static DiscoveryService getDiscoveryService(String applicationInstanceID) throws ConnectivityServiceException {
        // Uses the persistence factory class named by the bound context. It falls back to the
        // default DAO factory when there is no context or the context names none, then passes the
        // loaded instance to the instance-based overload.
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        String persistenceFactory = serviceContext != null ? serviceContext.getPersistenceFactory() : null;
        if (persistenceFactory == null) {
            persistenceFactory = CloudConnectivityDAOFactory.DEFAULT_FACTORY;
        }
        return getDiscoveryService(lookupApplicationInstance(applicationInstanceID, persistenceFactory));
    }

    /**
     * Picks the lookup key the same way lookupApplicationType does: a non-null applicationTypeRef
     * is matched by application name, otherwise the legacy applicationType is used. May return
     * null when nothing is registered under that key. The instance must not be null.
     */
    public static CloudApplicationAdapterFactory getAdapterFactory(ApplicationTypesService typeService,ApplicationInstance instance) throws ConnectivityServiceException {
        AdapterRegistrationService registration = getAdapterRegistrationService(typeService);
        CloudApplicationAdapterFactory factory = null;
        if(instance.getApplicationTypeRef() != null){
        	factory = registration.findAdapterFactoryByApplicationName(instance.getApplicationTypeRef());
        }
        else{
        factory = registration.findAdapterFactoryByApplicationType(instance.getApplicationType());
        }
        return factory;
    }

    /**
     * Uses the bound context's registration service when there is one. Otherwise it builds a new
     * AdapterRegistrationServiceImpl over the given type service, in which case that type service
     * is the one consulted. In both cases registerAdapters is called first if the service reports
     * that nothing is registered, so lookups on the result can see the adapter factories.
     */
    private static AdapterRegistrationService getAdapterRegistrationService(ApplicationTypesService typeService)
        throws ConnectivityServiceException {
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        ConnectivityServiceFactory factory = null;
        AdapterRegistrationService registration = null;
        if (serviceContext != null) {
            factory = new ConnectivityServiceFactory(serviceContext);
            registration = factory.getAdapterRegistrationService();
        }
        else {
            registration = new AdapterRegistrationServiceImpl(typeService);
        }

        //Register adapters if necessary
        if (!registration.isAdaptersRegistered()) {
            registration.registerAdapters();
        }
        return registration;
    }

    /**
     * Lookup by plugin ID, used by the AdapterPluginContext overload; that caller lower-cases the
     * ID before passing it here.
     */
    private static CloudApplicationAdapterFactory getAdapterFactory(ApplicationTypesService typeService,String pluginID)
        throws ConnectivityServiceException {
        AdapterRegistrationService registration = getAdapterRegistrationService(typeService);
        return registration.findAdapterFactoryByPluginID(pluginID);
    }


    /**
     * Backs every proxy and has two modes. The first constructor serves a persisted instance with
     * its type. The second serves a ready AdapterPluginContext, with no instance and no type.
     * After the first call, adapterInstance and adapterContext hold the same values for the rest
     * of the proxy's life, and every intercepted method reads them.
     */
    private static class DiscoveryServiceInvocatonHandler implements InvocationHandler {

        private ApplicationInstance applicationInstance;
        private ApplicationType applicationType;
        private CloudApplicationAdapterFactory adapterFactory;
        /**
         * Null until initAdapterInstance manages to create the adapter. While it stays null, each
         * proxy call runs the initialization again.
         */
        private CloudApplicationAdapter adapterInstance;
        /**
         * Comes from the second constructor, from the bound context's "adapterContext" object, or
         * from a newly created plugin context, in that order of preference.
         */
        private AdapterPluginContext adapterContext;

        //Local interface methods to consider in proxy
        private static final String GET_CONNECTION_METHOD = "getConnection";
        private static final String GET_APPLICATIONID_METHOD = "getApplicationInstanceID";
        private static final String GET_METADATABROWSER_METHOD = "getMetadataBrowser";
        private static final String GET_QUERYSUPPORT_METHOD = "getQuerySupport";
        private static final String HANDLES_ACTIVATION = "handlesActivation";
        private static final String HANDLE_ACTIVATION = "handleActivation";
        private static final String HANDLES_METADATA_CACHING = "handlesMetadataCaching";
        private static final String GET_CACHE_DOWNLOAD_HANDLER = "getCacheDownloadHandler";
        private static final String GET_ADAPTER_ARTIFACT_HANDLER = "getAdapterArtifactHandler";
        private static final String HANDLES_SOURCE_ARTIFACT_PERSISTENCE = "handlesAdapterSourceArtifactPersistence";
        private static final String REQUIRES_POST_ACTIVATION = "requiresPostActivation";
        private static final String REQUIRES_POST_DEACTIVATION = "requiresPostDeActivation";
        /**
         * Maps to the interface methods registerSubscription and unregisterSubscription. invoke
         * handles these names only when they are called with at least two arguments.
         */
        private static final String PROCESS_POST_ACTIVATION = "registerSubscription";
        private static final String PROCESS_POST_DEACTIVATION = "unregisterSubscription";

        /**
         * Persisted-instance mode: adapterContext starts as null and is filled in during
         * initAdapterInstance.
         */
        public DiscoveryServiceInvocatonHandler(ApplicationType applicationType, ApplicationInstance applicationInstance, CloudApplicationAdapterFactory adapterFactory) {
            this.applicationInstance = applicationInstance;
            this.adapterFactory = adapterFactory;
            this.applicationType = applicationType;
        }

        /**
         * Plugin-context mode: applicationInstance and applicationType stay null.
         * getApplicationInstanceID therefore returns null, and the intercepted methods that check
         * for an instance throw IllegalArgumentException.
         */
        public DiscoveryServiceInvocatonHandler(AdapterPluginContext adapterContext, CloudApplicationAdapterFactory factory){

            this.adapterFactory = factory;
            this.adapterContext = adapterContext;
        }

        /**
         * Dispatches on the method name alone, not the full signature. getQuerySupport and
         * getMetadataBrowser are intercepted only when called with no arguments; overloads that
         * take arguments go to the adapter. Every unmatched call, including proxied Object methods
         * such as toString, is invoked by reflection on adapterInstance.
         */
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                // Has to run before dispatch because every branch reads adapterInstance or
                // adapterContext.
                initAdapterInstance();
                if (method.getName().equals(GET_CONNECTION_METHOD)) {
                    return getConnection();
                } else if (method.getName().equals(GET_APPLICATIONID_METHOD)) {
                        return (applicationInstance != null ?applicationInstance.getId() : null);
                } else if (method.getName().equals(GET_QUERYSUPPORT_METHOD) && (args == null || args.length == 0)) {
                        return getQuerySupport();
                } else if (method.getName().equals(GET_METADATABROWSER_METHOD) && (args == null || args.length == 0)) {
                        return getMetadataBrowser();
                } else if (method.getName().equals(HANDLES_ACTIVATION)) {
                        return handlesActivation();
                } else if (method.getName().equals(HANDLE_ACTIVATION)) {

                        // handleActivation returns void, so the proxy returns null after treating
                        // the first argument as the plugin context.
                        handleActivation(((AdapterPluginContext)args[0]));
                        return null;
                } else if (method.getName().equals(HANDLES_METADATA_CACHING)) {
                        return handlesMetadataCaching();
                } else if (method.getName().equals(GET_CACHE_DOWNLOAD_HANDLER)) {
                        return getCacheDownloadHandler();
                } else if (method.getName().equals(REQUIRES_POST_ACTIVATION)) {
                    return requiresPostActivation();
                } else if (method.getName().equals(REQUIRES_POST_DEACTIVATION)) {
                    return requiresPostDeActivation();
                } else if (method.getName().equals(PROCESS_POST_ACTIVATION) && args != null && args.length > 1) {
                    return registerSubscription((Properties)args[0], (Properties)args[1]);
                }else if (method.getName().equals(PROCESS_POST_DEACTIVATION) && args != null && args.length > 1) {
                    return unregisterSubscription((Properties)args[0], (Properties)args[1]);
                } else if (method.getName().equals(HANDLES_SOURCE_ARTIFACT_PERSISTENCE)){
                    return handlesSourceArtifactPersistence();
                } else if(method.getName().equals(GET_ADAPTER_ARTIFACT_HANDLER)){
                    return getAdapterArtifactHandler();
                } else {
                    // Method.invoke succeeds only when adapterInstance is an instance of the
                    // invoked method's declaring class; otherwise reflection throws
                    // IllegalArgumentException.
                    return method.invoke(adapterInstance, args);
                }
            } catch (InvocationTargetException e) {
                   // Unwraps the reflection wrapper, so the caller gets the exception the adapter
                   // method itself threw.
                   throw e.getCause();
            }
        }


        /**
         * Does nothing once adapterInstance is set. It first finds a factory if none was given. It
         * then obtains a plugin context: the one from the constructor, the bound context's
         * "adapterContext" object, or a new one. It creates the adapter and, when there is an
         * instance and the adapter supports caching, registers a MetadataCacheService. Finally it
         * sets "connectionID", registers a FileSystemService and copies the type's features into
         * the context.
         */
        private void initAdapterInstance() throws ConnectivityServiceException {
            if (adapterInstance != null) return;
            try {
                //create the factory from the deployments if none was supplied
                if(null == adapterFactory){
                    CloudAdapterDeploymentManager cloudAdapterDeploymentManager = new CloudAdapterDeploymentManager();
                    List<AdapterDeployment> deploymentsList = cloudAdapterDeploymentManager.getAllDeployments();
                    AdapterRegistrationService ars = getAdapterRegistrationService();
                    for(AdapterDeployment ad:deploymentsList){
                        if(((AdapterPluginConfig)ad.getPluginConfig()).getAdapterName().equals(applicationInstance.getApplicationTypeRef())){
                            ars.registerAdapter(ad);
                        }
                    }

                    adapterFactory = ars.findAdapterFactoryByPluginID(applicationInstance.getApplicationTypeRef());
            }
            // Plugin context from the second constructor. In that mode applicationInstance is
            // null, so no cache service is registered here.
            if (null != adapterContext) {

              // initialize the adapter with exisiting plugin context
                    adapterInstance = adapterFactory.createAdapter(adapterContext);
                    if(applicationInstance != null){
                        //Register local CloudMetadataCacheService if necessary
                        if (handlesMetadataCaching()) {
                            adapterContext.getServiceRegistry().registerService(MetadataCacheService.class,
                                                       getCloudMetadataCacheService());
                            // The instance code becomes the "metadataCacheKey" value in the plugin
                            // context.
                            adapterContext.setContextObject("metadataCacheKey",
                                                            applicationInstance.getInstanceCode());
                        }

                    }
             }
          else {
                    ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
                    // A plugin context stored on the bound ConnectivityServiceContext under
                    // "adapterContext" is reused, so proxies created under the same context build
                    // their adapters on the same plugin context.
                    if(serviceContext != null && serviceContext.getContextObject("adapterContext") != null){
                        adapterContext = (AdapterPluginContext)serviceContext.getContextObject("adapterContext");
                        adapterInstance = adapterFactory.createAdapter(adapterContext);
                        if (applicationInstance != null && handlesMetadataCaching()) {
                            adapterContext.getServiceRegistry().registerService(MetadataCacheService.class,
                                                       getCloudMetadataCacheService());
                            adapterContext.setContextObject("metadataCacheKey",
                                                            applicationInstance.getInstanceCode());
                        }
                    }
                    else{
              //initialize the adapter with a new plugin context
                    adapterContext = createNewPluginContext();
                    //Create adapter instance
                            if(null != adapterFactory){
                    // Guarded because the deployment lookup can leave the factory null.
                    // adapterInstance then stays null, handlesMetadataCaching returns false, and
                    // the next proxy call tries again.
                    adapterInstance = adapterFactory.createAdapter(adapterContext);
                    }
                              if (applicationInstance != null && handlesMetadataCaching()) {
                                  adapterContext.getServiceRegistry().registerService(MetadataCacheService.class,
                                                             getCloudMetadataCacheService());
                                  adapterContext.setContextObject("metadataCacheKey",
                                                                  applicationInstance.getInstanceCode());
                              }
                    }
                   }
             // Skipped when there is no instance. Otherwise the instance code is stored as
             // "connectionID" and a FileSystemService is registered; the instance service passed
             // to its factory is null when no context is bound.
             if (applicationInstance != null && adapterContext!=null) {
                    adapterContext.setContextObject("connectionID",
                                                    applicationInstance.getInstanceCode());
                    //instantiate a file system service
                    FileSystemService service = FileSystemServiceFactory.getInstance(adapterContext,getApplicationInstanceService(),applicationInstance);
                    adapterContext.getServiceRegistry().registerService(FileSystemService.class,service);
                }
                // Features are copied only when a type is known, which is true only in
                // persisted-instance mode.
                if (this.applicationType!=null && adapterContext!=null && this.applicationType.getFeatures()!=null){
                  adapterContext.setContextObject("adapterConfigFeatures",this.applicationType.getFeatures());
                }
            } catch (CloudApplicationAdapterException e) {
                // Only CloudApplicationAdapterException is converted here;
                // ConnectivityServiceException thrown by the helpers passes through unchanged.
                throw new ConnectivityServiceException(e.getMessage(), e);
            }
        }

         /**
          * Returns the context's metadata cache service, or null when no context is bound.
          */
         private CloudMetadataCacheService getCloudMetadataCacheService() throws ConnectivityServiceException {
            ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
            if (serviceContext != null) {
                ConnectivityServiceFactory factory = new ConnectivityServiceFactory(serviceContext);
                return factory.getCloudMetadataCacheService();
            }
            return null;
        }
        /**
         * Returns the context's instance service, or null when no context is bound;
         * cacheAttachment checks for that null and skips caching.
         */
        private ApplicationInstancesService getApplicationInstanceService() throws ConnectivityServiceException{
          ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
          if(serviceContext != null){
             ConnectivityServiceFactory factory = new ConnectivityServiceFactory(serviceContext);
             return factory.getApplicationInstanceService();
          }
          return null;
        }

        /**
         * Unlike the outer static helper, this never calls registerAdapters; the caller registers
         * matching deployments itself. Without a context it returns a new implementation over the
         * default DAO factory.
         */
        private AdapterRegistrationService getAdapterRegistrationService() throws ConnectivityServiceException{
          ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
          if(serviceContext != null){
             ConnectivityServiceFactory factory = new ConnectivityServiceFactory(serviceContext);
             return factory.getAdapterRegistrationService();
          }
          return new AdapterRegistrationServiceImpl(new ApplicationTypesServiceImpl(CloudConnectivityDAOFactory.DEFAULT_FACTORY));
        }
        //Create a new plugin context
        private AdapterPluginContext createNewPluginContext() throws CloudApplicationAdapterException {
            // The new context is keyed by the type's name and the instance's code; the third
            // argument is passed as null.
            AdapterPluginContextFactory factory = AdapterPluginContextFactory.newInstance();
            return factory.createAdapterPluginContext(applicationType.getName(),
                                                      applicationInstance.getInstanceCode(),null);
        }

        /**
         * Without an instance, the adapter's own connection is used: getAuthenticationScheme is
         * called for its side effects, and global network settings are applied to its properties.
         * With an instance, the connection is built from the stored properties. In both cases
         * "onPremise" is added only when not already present. Example: a type not flagged
         * on-premise with agent definition "a1" gives isOnPremise true, so onPremise=true and
         * agent=a1.
         */
        public CloudConnection getConnection() {
            CloudConnection connection = null;
           if (applicationInstance == null){
               connection = adapterInstance.getConnection();
               connection.getAuthenticationScheme();
               Properties props = connection.getConnectionProperties();
               if(props != null){
                   NetworkUtil.updateConnectionProperties(props);
               }
           } else {
               connection = createConnectionFromAppInstance();
           }

           // When the connection returns null properties, neither onPremise nor agent is added.
           Properties props = connection.getConnectionProperties();
       if(props != null && !props.stringPropertyNames().contains("onPremise")){
               boolean opFlag = isOnPremise();
               props.setProperty("onPremise",String.valueOf(opFlag));
               if(opFlag && applicationInstance.getAgentDefinition() != null){ //agent details
                  props.setProperty("agent",applicationInstance.getAgentDefinition());
               }
           }
             return connection;
        }

        /**
         * True when the type is flagged on-premise or the instance has a non-empty agent
         * definition. Both are null in plugin-context mode, so the result is false there. Example:
         * a type not flagged on-premise with agent definition "" gives false.
         */
        private boolean isOnPremise(){
          boolean onpremiseattr = false;
              boolean agentDefAttr = false;
          if(applicationType != null){
            onpremiseattr = applicationType.isOnPremise();
          }
              if(applicationInstance != null && applicationInstance.getAgentDefinition() != null && !applicationInstance.getAgentDefinition().isEmpty()){
                  agentDefAttr = true;
              }

          return (onpremiseattr || agentDefAttr);
        }

        /**
         * Builds the connection for a persisted instance. Stored credentials are merged into the
         * instance first. A connection stored in the plugin context under "adapterConnection" is
         * preferred, and the adapter is asked only when there is none. Scalar properties are
         * copied and map-valued ones are flattened; the security policy, managed security flag and
         * network settings are then applied on top.
         */
        private CloudConnection createConnectionFromAppInstance() {
          fetchcredentialsforAppInstance();
          CloudConnection connection = null;
          if(adapterContext!=null){
            connection = (CloudConnection)adapterContext.getContextObject("adapterConnection");
          }
          if(connection==null){
            connection = adapterInstance.getConnection();
          }
          List<NVPair> properties = applicationInstance.getConnectionProperty();
          Properties connectionProperties = connection.getConnectionProperties();
          // An adapter connection with no properties starts from an empty set, so the instance's
          // values are still applied.
          if(connectionProperties==null) connectionProperties =  new Properties();
          if(properties != null){
            for(NVPair nvPair : properties){
              if (!nvPair.isMap()) {
                String propertyName = nvPair.getName();
                String propertyValue = nvPair.getStringValue();
                // Null values are skipped entirely, so any value the connection already has under
                // that name is kept.
                if(propertyValue==null) continue;
                if(applicationInstance.hasAttachmentForProperty(propertyName)){
                  Attachment att = applicationInstance.findAttachmentForProperty(propertyName);
                  String attachmentId = att.getAttachmentName();
                  propertyValue = CCAPI_PROTOCOL + "://" + applicationInstance.getInstanceCode() + "/" + attachmentId;
                  try {
                    // A failure while caching is ignored, and the reference and content properties
                    // are still set.
                    cacheAttachment(applicationInstance, att, connectionProperties);
                  } catch (ConnectivityServiceException e) {
                  }
                  connectionProperties.setProperty(propertyName+"content",att.getContent());
                }
                connectionProperties.setProperty(propertyName, propertyValue);
              }
              else {
                processMapPropertyValues(connectionProperties, nvPair);
              }
            }
          }

          //Set the security policy information
          if(applicationInstance.getSecurityPolicy()!=null){
            connectionProperties.setProperty("securityPolicy",applicationInstance.getSecurityPolicy().getID());
          }

          //Set the managed security flag
          boolean managedSecurity = this.applicationType.getManagedSecurity();
          if(managedSecurity){
            connectionProperties.setProperty("managedSecurity",String.valueOf(managedSecurity));
          }

          //Apply the global network settings
          NetworkUtil.updateConnectionProperties(connectionProperties);

          // The merged set is written back before getAuthenticationScheme, so post-connect
          // processing sees every property added above.
          connection.setConnectionProperties(connectionProperties);

          //This call triggers any postConnect processing
          connection.getAuthenticationScheme();
          return connection;
        }

            /**
             * Flattens a map-valued pair into dotted keys. Null or empty maps add nothing, and
             * entries with null values are skipped. Example: pair "proxy" with the map {host=h1,
             * port=null} adds only proxy.host=h1.
             */
            private void processMapPropertyValues(Properties properties, NVPair nvPair) {
                String parentProperty = nvPair.getName();
                MapValues mapValues = nvPair.getMapValue();
                if (null != mapValues && null != mapValues.getMapValues() && mapValues.getMapValues().size() > 0) {
                    List<NVPair> pairs = mapValues.getMapValues();
                    for (NVPair prop : pairs) {
                        if (null != prop.getStringValue()) {
                            properties.setProperty(parentProperty + "." + prop.getName(), prop.getStringValue());
                        }
                    }
                }
            }

          /**
           * Stores the attachment in the instance service under the key
           * instanceCode_attachmentName. With no bound context nothing is stored and no key is
           * set. There is only one "attachmentCacheKey" property, so when several properties have
           * attachments the last one cached is the key that remains.
           */
          private void cacheAttachment(ApplicationInstance applicationInstance, Attachment att, Properties props) throws ConnectivityServiceException{
            String key = applicationInstance.getInstanceCode()+"_"+att.getAttachmentName();
            ApplicationInstancesService instancesService = getApplicationInstanceService();
            if(instancesService!=null){
              instancesService.setCachedAttachment(key, att);
              props.setProperty("attachmentCacheKey", key);
            }
          }

            /**
             * Loads the stored copy of the instance by instance code, passing false as the second
             * argument. It appends to the list returned by getConnectionProperty each stored pair
             * that the list does not already contain, judged by NVPair.equals. Any Throwable is
             * caught and logged as a warning, so building the connection continues with the
             * properties already present.
             */
            private void fetchcredentialsforAppInstance() {
                try {

                    ConnectivityServiceContext ctx = ConnectivityServiceContextHolder.getContext();
                    // Uses a new empty context when none is bound, so a ConnectivityServiceFactory
                    // can still be built.
                    if ( ctx == null )
                        ctx = new ConnectivityServiceContext();
                    ConnectivityServiceFactory csf = new ConnectivityServiceFactory( ctx );
                    if ( csf == null )
                        return;
                    List<NVPair> current    = applicationInstance.getConnectionProperty();
                    ApplicationInstancesService appInstanceService = csf.getApplicationInstanceService();
                    if ( appInstanceService == null )
                        return;
                    ApplicationInstance withCredsInstance = appInstanceService.findApplicationInstanceByInstanceCode( applicationInstance.getInstanceCode(), false );
                    if (withCredsInstance == null)
                        return;
                    List<NVPair> withcreds = withCredsInstance.getConnectionProperty();
                    if ( withcreds != null ) {
                        for ( Iterator<NVPair> withcredsIter = withcreds.iterator(); withcredsIter.hasNext();) {
                            NVPair withcredsNVPair = withcredsIter.next();
                            if ( !current.contains( withcredsNVPair ) )
                                current.add( withcredsNVPair );
                        }
                    }
                }
                catch ( Throwable t ) {
                    // The context is fetched again only for logging. If there is no context or no
                    // logger, the failure is dropped without a log entry.
                    ConnectivityServiceContext ctx = null;
                    try {
                        ctx = ConnectivityServiceContextHolder.getContext();
                        if ( ctx == null )
                            ctx = new ConnectivityServiceContext();
                    }
                    catch (Throwable t_) {
                        //do nothing
                    }
                    String msg = t.getMessage();
                    if ( ctx == null )
                        return;
                    Logger logger = ctx.getLogger();
                    if ( logger == null )
                        return;

                    logger.warning( "exception thrown during fetching of credential store in DiscoveryServiceFactory due to " + msg );
                }
            }

           /**
            * getConnection runs the merge a second time through createConnectionFromAppInstance;
            * that pass adds nothing that is already in the list. The browser is created over a new
            * connection on each call.
            */
           public CloudMetadataBrowser getMetadataBrowser() throws ConnectivityServiceException {
               if (applicationInstance == null) {
                   throw new IllegalArgumentException("Method getMetadataBrowser() invoked with no ApplicationInstance present. " +
                                                      "See javadocs for correct invocation rules.");
               }
               //Merge in the connection properties of the stored application instance
               fetchcredentialsforAppInstance();
               CloudConnection connection = getConnection();
               return adapterInstance.getMetadataBrowser(connection);
        }

        /**
         * Builds a new connection from the instance on each call and asks the adapter for query
         * support over it.
         */
        public QuerySupport getQuerySupport() throws ConnectivityServiceException{
          if (applicationInstance == null) {
            throw new IllegalArgumentException("Method getQuerySupport() invoked with no ApplicationInstance present. " +
                                               "See javadocs for correct invocation rules.");
          }
          CloudConnection connection = getConnection();
          return adapterInstance.getQuerySupport(connection);
        }

        /**
         * Callers should check this first, because handleActivation casts adapterInstance to
         * HandlesActivation without a check.
         */
        public boolean handlesActivation() {
          if (applicationInstance == null){
            throw new IllegalArgumentException("Method handlesActivation() invoked with no ApplicationInstance present. " +
                                               "See javadocs for correct invocation rules.");
          }
          return (adapterInstance instanceof HandlesActivation);
        }

        /**
         * Pairs with getAdapterArtifactHandler, which casts adapterInstance without checking it.
         */
        private boolean handlesSourceArtifactPersistence(){
            if(applicationInstance == null){
                throw new IllegalArgumentException("Method handlesSourceArtifactPersistence invoked with no ApplicationInstance present. "+
                "See javadocs for correct invocation rules.");
            }
            return (adapterInstance instanceof AdapterArtifactHandler);
        }

        public AdapterArtifactHandler getAdapterArtifactHandler() throws ConnectivityServiceException{
            if(applicationInstance == null){
                throw new IllegalArgumentException("Method getAdapterArtifactHandler() invoked with no ApplicationInstance present. "+
                "See javadocs for correct invocation rules.");
            }
            return (AdapterArtifactHandler)adapterInstance;
        }

        /**
         * The adapter's ErrorDetail is passed on when there is one; otherwise the message and the
         * cause are wrapped.
         */
        public void handleActivation(AdapterPluginContext pluginContext) throws ConnectivityServiceException {
          if (applicationInstance == null) {
            throw new IllegalArgumentException("Method handleActivation() invoked with no ApplicationInstance present. " +
                                               "See javadocs for correct invocation rules.");
          }
          HandlesActivation handlesActivation = (HandlesActivation)adapterInstance;
          try {
            handlesActivation.handleActivation(pluginContext);
          } catch (CloudApplicationAdapterException e) {
            ErrorDetail err = e.getErrorDetail();
            if(err != null){
              throw new ConnectivityServiceException(err);
            }
            else{
              throw new ConnectivityServiceException(e.getMessage(), e);
            }
          }
        }

        /**
         * A role-aware adapter decides per context: the instance's integration role is stored as
         * "integrationRole" in adapterContext before the adapter is asked. For any other adapter
         * the answer is whether it implements HandlesBackgroundMetadataDownload.
         * initAdapterInstance calls this only after setting adapterContext.
         */
        public boolean handlesMetadataCaching() throws ConnectivityServiceException {
          if (applicationInstance == null) {
            throw new IllegalArgumentException("Method handlesMetadataCaching() invoked with no ApplicationInstance present. " +
                                               "See javadocs for correct invocation rules.");
          }

          if(adapterInstance instanceof HandlesBackgroundMetadataDownloadRoleAware){
              adapterContext.setContextObject("integrationRole",
                                              applicationInstance.getIntegrationRole());
              return ((HandlesBackgroundMetadataDownloadRoleAware)adapterInstance).metadataCachingSupported(adapterContext);
          } else {
              return (adapterInstance instanceof HandlesBackgroundMetadataDownload);
          }

        }

       /**
        * Should be guarded by handlesMetadataCaching, because the cast below is unchecked.
        */
       public HandlesBackgroundMetadataDownload getCacheDownloadHandler() throws ConnectivityServiceException{
        if (applicationInstance == null) {
          throw new IllegalArgumentException("Method getCacheDownloadHandler() invoked with no ApplicationInstance present. " +
                                             "See javadocs for correct invocation rules.");
        }
        return (HandlesBackgroundMetadataDownload)adapterInstance;
      }

        /**
         * The post-activation and post-deactivation checks test the same interface,
         * EventSubscriptionManager.
         */
        public boolean requiresPostActivation() {
          if (applicationInstance == null) {
              throw new IllegalArgumentException("Method requiresPostActivation() invoked with no ApplicationInstance present. " +
                                                 "See javadocs for correct invocation rules.");
            }
            return adapterInstance instanceof EventSubscriptionManager;
          }

          public boolean requiresPostDeActivation() {
            if (applicationInstance == null) {
                throw new IllegalArgumentException("Method requiresPostDeActivation() invoked with no ApplicationInstance present. " +
                                                   "See javadocs for correct invocation rules.");
              }
              return adapterInstance instanceof EventSubscriptionManager;
          }

          /**
           * Adapter exceptions are wrapped directly, and any other exception becomes an
           * ErrorDetail with ERR_APPLICATION_ERROR. The cast happens before the try, so a
           * ClassCastException is not converted.
           */
          public EventRegUnregStatusType registerSubscription(Properties connectionProperties, Properties ICSFlowProperties) throws ConnectivityServiceException {
            if(applicationInstance == null){
              throw new IllegalArgumentException("Method registerSubscription() invoked with no ApplicationInstance present. " +
                 "See javadocs for correct invocation rules.");
            }
            EventSubscriptionManager eventSubscriptionManager = (EventSubscriptionManager)adapterInstance;
            try{
              return eventSubscriptionManager.registerSubscription(connectionProperties,ICSFlowProperties);
            }catch(CloudApplicationAdapterException excp){
              throw new ConnectivityServiceException(excp);
            }catch(Exception excp){
              ErrorDetail err = ErrorDetail.create(excp,CloudAdapterErrorCode.ERR_APPLICATION_ERROR);
              throw new ConnectivityServiceException(err);
            }
          }

          /**
           * Handles exceptions the same way as registerSubscription and has the same precondition
           * on the adapter type.
           */
          public EventRegUnregStatusType unregisterSubscription(Properties connectionProperties, Properties ICSFlowProperties) throws ConnectivityServiceException {
            if(applicationInstance == null){
              throw new IllegalArgumentException("Method unregisterSubscription() invoked with no ApplicationInstance present. " +
                 "See javadocs for correct invocation rules.");
            }
            EventSubscriptionManager eventSubscriptionManager = (EventSubscriptionManager)adapterInstance;
            try{
              return eventSubscriptionManager.unregisterSubscription(connectionProperties, ICSFlowProperties);
            }catch(CloudApplicationAdapterException excp){
              throw new ConnectivityServiceException(excp);
            }catch(Exception excp){
              ErrorDetail err = ErrorDetail.create(excp,CloudAdapterErrorCode.ERR_APPLICATION_ERROR);
              throw new ConnectivityServiceException(err);
            }
          }
    }

    /**
     * Helper method to get a DiscoveryService when the CloudApplicationAdapter implementation plugin
     * context is already available to the client
     *
     * @param context The pre-initialized instance of a CloudApplicationAdapterContext
     * @return A DiscoveryService that can be used to query the connection and initialize processes for the
     *         supplied AdapterPluginContext
     */
    public static DiscoveryService getDiscoveryService(AdapterPluginContext context)
        throws ConnectivityServiceException {
        // Passes on the default DAO factory class name.
        return getDiscoveryService(context, CloudConnectivityDAOFactory.DEFAULT_FACTORY);
    }

    /**
     * Helper method to get a DiscoveryService when the CloudApplicationAdapter implementation plugin
     * context is already available to the client
     *
     * @param context The AdapterPluginContext containing the metadata and configuration for the adapter
     *        instance to be used
     * @param daoFactoryClass The classname of a subclass of
     *        CloudConnectivityDAOFactory to use for lookup for components that need persistence
     *        capable storage in case the adapter needs it.
     *
     * @return A DiscoveryService that can be used to query the connection and initialize processes for the
     *         supplied AdapterPluginContext
     */
    public static DiscoveryService getDiscoveryService(AdapterPluginContext context, String daoFactoryClass)
        throws ConnectivityServiceException {
        // The plugin ID must not be null and is lower-cased before the lookup, so factories are
        // found by their lower-case ID. A new types service is built over the given DAO class even
        // when a context is bound.
        String pluginID = context.getPluginID();
        pluginID = pluginID.toLowerCase();
        ApplicationTypesService typesService = new ApplicationTypesServiceImpl(daoFactoryClass);
        CloudApplicationAdapterFactory factory = getAdapterFactory(typesService,pluginID);
        // Plugin-context mode: the adapter is built from this context on the proxy's first call.
        InvocationHandler invocationHandler =
            new DiscoveryServiceInvocatonHandler(context, factory);
        return (DiscoveryService)Proxy.newProxyInstance(DiscoveryService.class.getClassLoader(),
                                                        new Class[] { DiscoveryService.class },
                                                        invocationHandler);

    }

    /**
     * Always builds a new ApplicationInstancesServiceImpl over the named DAO factory class instead
     * of using the context's service. A persistence failure becomes ConnectivityServiceException.
     */
    private static ApplicationInstance lookupApplicationInstance(String instanceID, String daoFactoryClass)
        throws ConnectivityServiceException {
        ApplicationInstancesService appInstanceService = new ApplicationInstancesServiceImpl(daoFactoryClass);
        try {
            return appInstanceService.findApplicationInstanceById(instanceID);
        } catch (PersistenceException e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        }
    }


}

/*
 * Keeps application instances (connections) in a DAO and moves their credential values between the
 * instance's connection properties and a credential store. Writes run in a fixed order: metadata
 * download, then saveCredentialsInCredentialStore (which strips credential values and adds
 * csfkey/csfMap pairs), then attachment handling, then the DAO call, so the persisted instance
 * carries the store key and not the secrets. Reads go the other way: the DAO loads the instance,
 * fetchCredentialsFromCredentialStore puts the stored values back, and the security policy is
 * replaced by the one the plugin selects. List lookups pass through a static list of default
 * filters shared by all service objects. Most helpers read the thread's ConnectivityServiceContext
 * to get loggers, factories and other services.
 */
package oracle.cloud.connectivity.services;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import oracle.cloud.adapter.common.CloudAdapterRegistry;
import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.ApplicationType;
import oracle.cloud.connectivity.Attachment;
import oracle.cloud.connectivity.AuditInfo;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.Filter;
import oracle.cloud.connectivity.IntegrationRole;
import oracle.cloud.connectivity.LockInfo;
import oracle.cloud.connectivity.NVPair;
import oracle.cloud.connectivity.SecuredAuditInfo;
import oracle.cloud.connectivity.SecurityPolicy;
import oracle.cloud.connectivity.SecurityPolicyInfo;
import oracle.cloud.connectivity.SecurityPolicyPropertyDefinitionsFactory;
import oracle.cloud.connectivity.ccs.util.CCSUtils;
import oracle.cloud.connectivity.persistence.ApplicationInstanceDAO;
import oracle.cloud.connectivity.persistence.CloudConnectivityDAOFactory;
import oracle.cloud.connectivity.persistence.PersistenceException;
import oracle.cloud.connectivity.services.util.AgentUtil;
import oracle.cloud.connectivity.services.util.NLSUtil;
import oracle.cloud.security.oauth.client.template.binding.AuthTemplate;
import oracle.cloud.security.oauth.client.template.binding.UserInputType;
import oracle.cloud.security.oauth.client.util.OAuthUtil;
import oracle.tip.tools.adapters.cloud.api.CloudAdapterException;
import oracle.tip.tools.ide.adapters.cloud.api.connection.PropertyDefinition;
import oracle.tip.tools.ide.adapters.cloud.api.connection.PropertyGroup;
import oracle.tip.tools.ide.adapters.cloud.api.connection.PropertyType;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginConfig;

public class ApplicationInstancesServiceImpl implements
    ApplicationInstancesService
{
  /**
   * Store name used when the adapter plugin config is missing or does not use managed security;
   * getStoreToUse picks between this and OWSM_STORE.
   */
  private static final String DEFAULT_STORE = "oracle.cloud.adapter";
  private static final String OWSM_STORE = "oracle.wsm.security";

  /** Map instance cache of attachment files */
  private static Map<String, Attachment> attachmentCache =
    new WeakHashMap<String, Attachment>();

  /**
   * Static and shared by every service object: initFilters fills it only while it is empty, so the
   * first constructor to run installs the two filters for all later objects.
   */
  private static List<Filter<ApplicationInstance>> defaultFilters =
    new ArrayList<Filter<ApplicationInstance>>();
  /**
   * Set by every constructor, either from a given factory or through initDAO; every persistence
   * call goes through it.
   */
  private ApplicationInstanceDAO dao;

  /**
   * When false, reads skip credential fetching and writes skip credential storage and deletion;
   * the constructors that read the context set it false when no context is bound.
   */
  private boolean useCSF = true;

  /**
   * Stays null when a constructor decides useCSF is false, so only the paths guarded by useCSF may
   * use it.
   */
  private CredentialStoreService credentialStoreService;

  /**
   * The DAO comes from the given factory. The service context is not consulted, so useCSF keeps
   * its default and the credential store service is built directly.
   */
  public ApplicationInstancesServiceImpl(CloudConnectivityDAOFactory factory)
  {
    dao = factory.getApplicationInstanceDAO();
    credentialStoreService = new CredentialStoreServiceImpl();
    // The filters must exist before any find method runs, because filterApplicationInstances
    // iterates them.
    initFilters();
  }

  public ApplicationInstancesServiceImpl(String persistenceFactoryClass) throws ConnectivityServiceException
  {
    // The DAO comes first, so a bad factory class name fails the constructor before any credential
    // setup.
    initDAO(persistenceFactoryClass);
    ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
    if (serviceContext != null)
    {
      // The context object wins over the system property; the property is read only when the
      // context holds no "disableCSF" entry.
      Boolean csfDisabled = (Boolean)serviceContext.getContextObject("disableCSF");
      if (csfDisabled == null) {
        String csfDisabledStr = System.getProperty("disableCSF");
        if(csfDisabledStr!=null){
          csfDisabled = Boolean.parseBoolean(csfDisabledStr);
        }
      }
      // With no setting at all, csfDisabled stays null and the store is used; for example,
      // "disableCSF" set to "true" gives csfDisabled true and useCSF false.
      useCSF = (csfDisabled != null) ? !csfDisabled : true;
    } else {
      // Without a bound context the store is never used, whatever the system property says.
      useCSF = false;
    }
    if (useCSF)
    {
      credentialStoreService = new CredentialStoreServiceImpl();
    }
    initFilters();
  }

  public ApplicationInstancesServiceImpl() throws ConnectivityServiceException {
    ConnectivityServiceContext serviceContext =
      ConnectivityServiceContextHolder.getContext();
    // The persistence factory name is read from the context before the credential decision, and
    // falls back to DEFAULT_FACTORY below when there is no context or it names none.
    String persistenceFactory = (serviceContext != null) ?
        serviceContext.getPersistenceFactory() :
        null;
    if (serviceContext != null)
    {
      Boolean csfDisabled = (Boolean)serviceContext.getContextObject("disableCSF");
      if (csfDisabled == null) {
        String csfDisabledStr = System.getProperty("disableCSF");
        if(csfDisabledStr!=null){
          csfDisabled = Boolean.parseBoolean(csfDisabledStr);
        }
      }
      useCSF = (csfDisabled != null) ? !csfDisabled : true;
    } else {
      useCSF = false;
    }
    if (useCSF)
    {
      // Unlike the other constructors, this one gets the credential store service from the factory
      // built on the current context.
      ConnectivityServiceFactory serviceFactory = new ConnectivityServiceFactory(serviceContext);
      credentialStoreService = serviceFactory.getCredentialStoreService();
    }
    if (persistenceFactory == null)
    {
      persistenceFactory = CloudConnectivityDAOFactory.DEFAULT_FACTORY;
    }
    initDAO(persistenceFactory);
    initFilters();
  }

  /**
   * Fills the shared filter list once; a later call sees a non-empty list and returns at once.
   */
  private void initFilters()
  {
    if (defaultFilters.size() > 0)
    {
      return;
    }
    // First filter keeps only instances whose lowercased type reference is registered with
    // CloudAdapterRegistry; a null type reference rejects the instance.
    Filter filter = new Filter<ApplicationInstance>() {
      public boolean accept(ApplicationInstance instance)
      {
        String typeRef = instance.getApplicationTypeRef();
        if (typeRef != null &&
            CloudAdapterRegistry.isRegistered(typeRef.toLowerCase()))
        {
          return true;
        }
        return false;
      }
    };
    defaultFilters.add(filter);
    // Second filter rejects instances of system application types, and also rejects those whose
    // type is missing or cannot be looked up; with no context bound it accepts everything.
    filter = new Filter<ApplicationInstance>() {
      public boolean accept(ApplicationInstance instance)
      {
        ConnectivityServiceContext serviceContext =
          ConnectivityServiceContextHolder.getContext();
        if (serviceContext == null)
          return true;
        Logger logger = serviceContext.getLogger();
        String typeRef = instance.getApplicationTypeRef();
        if (typeRef == null)
          return false;
        try
        {
          ApplicationType type =
            findApplicationTypeByName(typeRef);
          if (type != null)
          {
            return !type.isSystemApplication();
          }
          else
            return false;
        }
        catch (PersistenceException e)
        {
          // Lookup failures are logged as warnings and end in rejection at the final return, so a
          // broken type hides the instance instead of failing the whole listing.
          logger.log(Level.WARNING, e.getMessage(), e);
        }
        catch (ConnectivityServiceException e)
        {
          logger.log(Level.WARNING, e.getMessage(), e);
        }
        return false;
      }
    };
    defaultFilters.add(filter);
  }

  /**
   * Loads the named class by reflection and creates it through its no-argument constructor; a
   * missing class, a failed constructor or a class that is not a CloudConnectivityDAOFactory all
   * surface as ConnectivityServiceException with the cause's message.
   */
  private void initDAO(String persistenceFactory) throws ConnectivityServiceException {
    try
    {
    Class daoFactoryClass =
      Class.forName(persistenceFactory);
    CloudConnectivityDAOFactory factory =
      (CloudConnectivityDAOFactory) daoFactoryClass.newInstance();
    dao = factory.getApplicationInstanceDAO();
    return;
  }
    catch (Exception e) {
      throw new ConnectivityServiceException(e.getMessage(), e);
    }

  }

  /**
   * Turns the credential values among the connection properties into a credential store entry,
   * then rewrites the property list so it holds only the csfkey and csfMap pointers. A null policy
   * returns before anything changes. With a non-empty credential set the steps are: pick the key,
   * pick the store, optionally merge with what is already stored, write, optionally push to the
   * agent, then strip the values. With no credentials and policy NONE only the pointer pairs are
   * dropped; the store entry is left as it is here.
   */
  public void saveCredentialsInCredentialStore(
    ApplicationInstance instance) throws PersistenceException, ConnectivityServiceException
  {
    ConnectivityServiceContext serviceContext =
      ConnectivityServiceContextHolder.getContext();
    // Falls back to a class-named logger, so this public method can also run without a bound
    // context.
    Logger logger = serviceContext != null ?
        serviceContext.getLogger() :
        Logger.getLogger(getClass().getName());

    SecurityPolicy policy = instance.getSecurityPolicy();
    if(policy==null)
      return;
    // Defaults are filled in before credentials are collected, so inserted or defaulted values
    // such as accessTokenUsage are stored with the rest.
    if (OAuthUtil.isAdvancedSecurityPolicy(policy,instance.getApplicationTypeRef())) { 
      OAuthUtil.insertDefaultsForAdvancedSecurityPolicy(instance); 
    } else { 
      if (SecurityPolicy.CUSTOM_SINGLE_TOKEN == policy) { 
        // default the first 'accessTokenUsage' property when it is empty
        for (NVPair nvPair : instance.getConnectionProperty()) { 
          if ("accessTokenUsage".equals(nvPair.getName())) { 
            if (CommonUtils.isNull(nvPair.getStringValue())) { 
              nvPair.setStringValue("-H Authorization: Bearer ${api-key}"); 
            } 
            break; 
          } 
        } 
      } 
    } 

    logger.info("Saving credentials for instance " +
      instance.getInstanceCode() +
      " in the Credential Store");

    List<NVPair> properties = instance.getConnectionProperty();
    // Only definitions in the CREDENTIALS group are used below; for example, under CUSTOM this is
    // the application type's credential definitions.
    List<PropertyDefinition> propertyDefinitions =
        getSecurityPolicyProperties(instance.getApplicationTypeRef(), policy);
    Properties credentials =
      getCredentialProperties(propertyDefinitions, properties, instance);

    if (CommonUtils.isFeatureEnabled(CCSUtils.FEATURE_CCS_INTEGRATION) && CCSUtils.isCCSAppInstance(instance)) {
        CCSUtils.updateDummyCredentials(instance, credentials);
    }
    if (credentials.size() > 0)
    {
      // An existing csfkey pair is reused so an update overwrites the same store entry, unless it
      // is another connection's (a clone carries its source's); then the key is hashed from the
      // instance code, which is the key fetchCredentialsFromCredentialStore always derives.
      String currentCSFKey = getCSFKey(properties);
      logger.info("Current CSF key is " + currentCSFKey);
      // After this check the key always equals the hash of the instance code: a stored key
      // survives only when it already matches, and any other or absent key is replaced.
      if (currentCSFKey == null || !currentCSFKey.equals(generateCSFKey(instance.getInstanceCode())))
      {
        currentCSFKey = generateCSFKey(instance.getInstanceCode());
        logger.info("No current CSF key. Newly generated CSF key is " + currentCSFKey);
      }
      // Each call resolves the store from the adapter's plugin config, so the same instance can
      // map to a different store if that config changes.
      String storeToUse = getStoreToUse(instance);
      
      // For OAuth-style policies the store may hold values this request does not resend, such as
      // tokens; merging keeps them. A failed read is treated as having no existing entry.
      if(doMergeProperties(policy, instance)) {
        Properties existingProperties = null;
        try {
          existingProperties = credentialStoreService.getCredentials(storeToUse, currentCSFKey, policy);
        } catch (ConnectivityServiceException e) {
          logger.info("No existing properties available for csf key:" + currentCSFKey);
        }
        if(existingProperties !=null && existingProperties.size() >0) {
          credentials = mergeProperties(existingProperties, credentials);
          logger.info("Merged existing properties with new properties of csf key:" + currentCSFKey);
        }
      }
      credentialStoreService.setCredentials(storeToUse, currentCSFKey, credentials, policy);
      logger.info("Successfully stored credentials in store. CSF map => " +
        storeToUse + "\n CSF key => " + currentCSFKey +
        "\n security policy => " + policy);
      /**
       * we need to use the agent for transferring the credentials to the
       * store managed by the Agent
       */
      int res = 0;
      // compareTo ignores scale, so 100, 100.0 and 100.00 all give res 0. res starts at 0, so a
      // null percentage also passes the check below.
      BigDecimal hundredPercent = new BigDecimal("100");
      if (instance.getPercentageComplete() != null)
      {
        res = instance.getPercentageComplete().compareTo(hundredPercent);
      }

      // The push to the agent happens only for an agent definition that is not an HA-aware agent
      // group, and only after the local store write has succeeded.
      if (instance.getAgentDefinition() != null && res == 0 &&
        !AgentUtil.isHAAwareAgentGroup(instance.getAgentDefinition()))
      {
        try
        {
          // The agent object is called by reflection through its declared
          // persistConnection(Properties) method; any failure, including a missing method, is
          // logged and rethrown as ConnectivityServiceException, and the stripping below is then
          // skipped.
          Object cpiSaasAgentObj =
              oracle.cloud.adapter.api.util.AgentUtil.createSaasAgent(instance.getAgentDefinition());
          
          // The agent gets all non-null connection properties plus the store name, the key, the
          // policy and the full credential set under fixed names.
          Properties connectionProperties =
            getAllConnectionProperties(properties);
          connectionProperties.put("map", storeToUse);
          connectionProperties.put("csfkey", currentCSFKey);
          connectionProperties.put("POLICY", policy);
          connectionProperties.put("CREDENTIALS", credentials);
          Method method =
            cpiSaasAgentObj.getClass().getDeclaredMethod("persistConnection",
                                                         new Class[] {
                                                         Properties.class });
          Object response =
            method.invoke(cpiSaasAgentObj, new Object[] { connectionProperties });
          logger.info("Response --- " + response);
        }
        catch (Exception e)
        {
          logger.log(Level.SEVERE,
                                        "Error {0} encountered while transferring credentials to Connectivity Agent store",
                     new Object[]{ e.getLocalizedMessage() });
          throw new ConnectivityServiceException(e.getLocalizedMessage(), e);
        }
      }
      // Stripping happens last, so the agent push above still sees the full property list; the
      // credential values then live only in the store.
      removeCredentialsFromInstance(credentials, properties);
      NVPair csfKeyPair = new NVPair("csfkey", currentCSFKey);
      // Removing before adding leaves one csfkey entry even when an equal pair was already in the
      // list, as on an update.
      properties.remove(csfKeyPair);
      properties.add(csfKeyPair);
      NVPair csfMapPair = new NVPair("csfMap", storeToUse);
      properties.remove(csfMapPair);
      properties.add(csfMapPair);
    }
    else if (policy == SecurityPolicy.NONE)
    {
      String currentCSFKey = getCSFKey(properties);
      if (currentCSFKey != null)
      {
        logger.info("Deleting credentials for CSF key " + currentCSFKey +" since the security policy is being updated to NONE.");
        // Only the pointer pairs are removed from the instance, so a later fetch under policy NONE
        // returns early and no longer looks up the old key.
        properties.remove(new NVPair("csfkey"));
        properties.remove(new NVPair("csfMap"));
      }
    }
  }

  /**
   * Copies into newProperties every existing key it lacks and returns that same object, so new
   * values win. Example: existing {a=1, b=2} and new {a=9} give {a=9, b=2}.
   */
  private Properties mergeProperties(Properties existingProperties, Properties newProperties) {
    
    Iterator existingPropertyIterator = existingProperties.keySet().iterator();
    while(existingPropertyIterator.hasNext()) {
      String propertyName = (String) existingPropertyIterator.next();
      String propertyValue = existingProperties.getProperty(propertyName);
      if(!newProperties.containsKey(propertyName))
        newProperties.setProperty(propertyName, propertyValue);
    }
    return newProperties;
  }

  /**
   * True for advanced policies, for OAUTH_AUTHORIZATION_CODE_CREDENTIALS and OAUTH2, and for a
   * policy whose ID equals the application type's OAuth3LeggedSupport value; only the last case
   * needs a type lookup, which can throw.
   */
  private boolean doMergeProperties(SecurityPolicy policy, ApplicationInstance instance) throws PersistenceException, ConnectivityServiceException {
    if (OAuthUtil.isAdvancedSecurityPolicy(policy,instance.getApplicationTypeRef())) { 
       return true; 
    } else if(policy == SecurityPolicy.OAUTH_AUTHORIZATION_CODE_CREDENTIALS || 
      policy == SecurityPolicy.OAUTH2) { 
       return true; 
    } else { 
      ApplicationType at = findApplicationTypeByName(instance.getApplicationTypeRef()); 
      if (at != null && at.getOAuth3LeggedSupport() != null && 
          at.getOAuth3LeggedSupport().equals(policy.getID())) { 
        return true; 
      } else {
        return false;
      } 
    }
  }

  /**
   * Builds a name-only NVPair for each stored credential name and removes the list element equal
   * to it.
   */
  private void removeCredentialsFromInstance(Properties credentials,
                                             List<NVPair> properties)
  {
    for (Object cred : credentials.keySet())
    {
      NVPair pair = new NVPair((String) cred);
      properties.remove(pair);
    }
  }

  /**
   * Reverses the stripping done on save: reads the store entry under the hashed instance code and
   * appends the credential values as connection properties. The instance always ends with a
   * non-null property list, even when the policy is null or NONE and nothing is read.
   */
  private void fetchCredentialsFromCredentialStore(ApplicationInstance instance) throws PersistenceException, ConnectivityServiceException
  {
    List<NVPair> connectionProperties = instance.getConnectionProperty();
    if (connectionProperties == null)
    {
      connectionProperties = new ArrayList<NVPair>();
      instance.setConnectionProperty(connectionProperties);
    }
    SecurityPolicy policy = instance.getSecurityPolicy();
    if(policy==null || policy.equals(SecurityPolicy.NONE))
      return;
    // The key is always derived from the instance code, never from the csfkey pair on the
    // instance, so it matches what the save path writes.
    String key = generateCSFKey(instance.getInstanceCode());
    Properties properties =
      credentialStoreService.getCredentials(getStoreToUse(instance), key, policy);
    if (CommonUtils.isFeatureEnabled(CCSUtils.FEATURE_CCS_INTEGRATION) && CCSUtils.isCCSAppInstance(instance))
    {
      CCSUtils.restoreCredentials(instance, properties);            
    } 
    if (properties != null)
    {
      List<PropertyDefinition> pds;
      // CUSTOM uses the application type's full connection info, TEMPLATE_BASED parses the type's
      // template, and any other policy uses the fixed definitions for that policy; only
      // CREDENTIALS entries are kept below.
      if (SecurityPolicy.CUSTOM.equals(policy))
      {
        pds = getApplicationTypeProperties(instance);
      } else if (SecurityPolicy.TEMPLATE_BASED.equals(policy)){
        pds = getSecurityPolicyProperties(instance.getApplicationTypeRef(), instance.getSecurityPolicy());
      } 
      else
      {
        pds = SecurityPolicyPropertyDefinitionsFactory.getPropertyDefinitions(policy);
      }

      // Collecting names first makes the appended pairs follow definition order instead of the
      // unordered Properties keys.
      List<String> credentialOrder = new ArrayList<String>();

      for (PropertyDefinition def : pds)
      {
        if ( def.getPropertyGroup() == PropertyGroup.CREDENTIALS ) 
        {
          credentialOrder.add(def.getPropertyName());
        }
      }

      // Add the credentials in the order of their property definitions
      for (String k : credentialOrder)
      {
        Object v = null;
        // For an attachment-backed property the store holds the file content, as written by
        // getCredentialProperties, so the property gets the attachment name back.
        Attachment attachment = instance.findAttachmentForProperty(k);
        if(attachment==null)
          v = properties.getProperty(k);
        else
          v = attachment.getAttachmentName();
        if(v!=null)
        {
          NVPair pair = new NVPair(k, (String)v);
          // An existing pair equal to the new one is removed first, so the fetched value replaces
          // it and the list keeps one pair.
          if (connectionProperties.contains(pair))
            connectionProperties.remove(pair);
          connectionProperties.add(pair);
        }
      }
    }
  }

  /**
   * Looks up the instance again to find its policy and store; instances under policy NONE have no
   * entry and are skipped.
   */
  private void deleteCredentialsFromCredentialStore(String instanceCode) throws ConnectivityServiceException
  {
    String key = generateCSFKey(instanceCode);
    try {
      ApplicationInstance instance = dao.getApplicationInstanceByCode(instanceCode);
      if(!instance.getSecurityPolicy().equals(SecurityPolicy.NONE))
        credentialStoreService.deleteCredentials(getStoreToUse(instance), key);
    }
    catch (Exception e) {
      // a failed delete is only logged and does not stop the processing
      ConnectivityServiceContext sc = ConnectivityServiceContextHolder.getContext();
      if (sc != null) {
      sc.getLogger().info("Failed to delete credentials from CSF store for code " + instanceCode);
      sc.getLogger().info(e.getMessage());
      }
    }
  }

  /**
   * Save, fetch and delete all get the key through this method, so they reach the same entry only
   * while hashKey maps a given code to the same value.
   */
  private String generateCSFKey(String instanceCode) throws ConnectivityServiceException
  {
    return ServiceUtils.hashKey(instanceCode);
  }

  /**
   * Returns the value of the first pair named "csfkey", or null when none is present.
   */
  private String getCSFKey(List<NVPair> properties)
  {
    for (NVPair pair : properties)
    {
      String name = pair.getName();
      if (name.equals("csfkey"))
      {
        return pair.getStringValue();
      }
    }
    return null;
  }

  /**
   * For each CREDENTIALS definition, scans every pair of that name; an attachment's content
   * replaces the plain value, and a later pair of the same name overwrites an earlier one.
   */
  private Properties getCredentialProperties(List<PropertyDefinition> propertyDefinitions,
                                             List<NVPair> properties,
                                             ApplicationInstance instance)
  {
    Properties credentials = new Properties();

    for (PropertyDefinition def : propertyDefinitions)
    {
      if (def.getPropertyGroup() == PropertyGroup.CREDENTIALS)
      {
        for (NVPair pair : properties)
        {
          if (pair.getName().equals(def.getPropertyName()))
          {
            String value = null;
            Attachment attachment = instance.findAttachmentForProperty(pair.getName());
            if(attachment==null)
              value = pair.getStringValue();
            else
              value = attachment.getContent();
            // A null value stops the scan of pairs for this definition only; the outer loop
            // continues with the next definition.
            if(value==null)
              break;
            credentials.setProperty(pair.getName(),value);
          }
        }
      }
    }
    return credentials;
  }

  /**
   * Pairs with null values are skipped because Properties, being a Hashtable, rejects null values.
   */
  private Properties getAllConnectionProperties(List<NVPair> properties)
  {
    Properties connectionProperties = new Properties();
    for (NVPair pair : properties)
    {
      String value = pair.getValue();
      if (value != null)
      {
        connectionProperties.setProperty(pair.getName(), value);
      }
    }
    return connectionProperties;
  }

  /**
   * Unlike getSecurityPolicyProperties, the non-template branch returns every connection
   * definition, not just credentials, and a missing type is an error instead of a null
   * dereference.
   */
  private List<PropertyDefinition> getApplicationTypeProperties(ApplicationInstance instance) throws PersistenceException, ConnectivityServiceException {
    if (SecurityPolicy.TEMPLATE_BASED.equals(instance.getSecurityPolicy())) {
      return getSecurityPolicyProperties(instance.getApplicationTypeRef(), instance.getSecurityPolicy());
    } else {
      ApplicationType at =
      findApplicationTypeByName(instance.getApplicationTypeRef());
      if (at == null)
      {
        String name = instance.getApplicationTypeRef();
        throw new
            ConnectivityServiceException("Failed to find application type for: " +
                                         name);
      }
      return at.getConnectionInfo();
    }
  }
  
  /**
   * Builds a fresh service factory on each call from the current thread's context, so the lookup
   * follows whatever context is bound at that moment.
   */
  private ApplicationType findApplicationTypeByName(String name) throws PersistenceException, ConnectivityServiceException
  {
    ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
    ConnectivityServiceFactory serviceFactory = new ConnectivityServiceFactory(serviceContext);
    ApplicationTypesService typeService = serviceFactory.getApplicationTypesService();
    return typeService.findApplicationTypeByName(name);      
  }

  public ApplicationInstance findApplicationInstanceByInstanceCode(String instanceCode) throws PersistenceException, ConnectivityServiceException
  {
    return findApplicationInstanceByInstanceCode(instanceCode, false);
  }

  public ApplicationInstance findApplicationInstanceByInstanceCode(String instanceCode,
                                                                   boolean skipAdditionOfCredentials) throws PersistenceException, ConnectivityServiceException
  {
    // Credentials are added using the stored policy, before
    // processSelectedSecurityPolicyFromPlugin replaces that policy below.
    ApplicationInstance instance =
      dao.getApplicationInstanceByCode(instanceCode);
    if (!skipAdditionOfCredentials && useCSF && instance != null)
    {
      fetchCredentialsFromCredentialStore(instance);
    }
    // Runs even when credential fetching is skipped; a null instance makes it return at once, so
    // the method then returns null.
    processSelectedSecurityPolicyFromPlugin(instance);
    return instance;
  }

  public ApplicationInstance findApplicationInstanceById(String id) throws PersistenceException, ConnectivityServiceException
  {
    return findApplicationInstanceById(id, false);
  }

  public ApplicationInstance findApplicationInstanceById(String id,
                                                         boolean skipAdditionOfCredentials) throws PersistenceException, ConnectivityServiceException
  {
    ApplicationInstance instance = dao.getApplicationInstanceById(id);
    if (!skipAdditionOfCredentials && useCSF && instance != null)
    {
      fetchCredentialsFromCredentialStore(instance);
    }
    processSelectedSecurityPolicyFromPlugin(instance);
    return instance;
  }

  /**
   * Swaps the stored policy for the one the application type selects from the stored policy,
   * integration role, plugin version and update plugin version. Only the returned object changes;
   * nothing is written back.
   */
  private void processSelectedSecurityPolicyFromPlugin(ApplicationInstance instance) throws ConnectivityServiceException, PersistenceException { 
    if (null == instance) {
      return;
    }
     
    ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
    Logger serviceLogger = serviceContext.getLogger();
    // Find the security policy based revision of the plugin 
    ConnectivityServiceFactory serviceFactory = new ConnectivityServiceFactory(serviceContext);
    ApplicationTypesService typeService = serviceFactory.getApplicationTypesService();
    ApplicationType appType =typeService.findApplicationTypeByName(instance.getApplicationTypeRef());

    SecurityPolicy policy = appType.getSelectedSecurityPolicyFromPlugin(instance.getSecurityPolicy(),
                                                                        instance.getIntegrationRole(),
                                                                        instance.getPluginVersion(), 
                                                                        instance.getUpdatePluginVersion());
    if(serviceLogger.isLoggable(Level.FINE)){
      serviceLogger.log(Level.FINE,"ApplicationInstancesServiceImpl.processSelectedSecurityPolicyFromPlugin() - updating selected policy instanceId - " + instance.getId() +" value - "+policy);
    }
    instance.setSecurityPolicy(policy);
  } 

  public List<ApplicationInstance> findAllApplicationInstances() throws PersistenceException, ConnectivityServiceException
  {
    // The filters remove rejected elements from the list the DAO returned, and that same list is
    // returned.
    List<ApplicationInstance> instances = dao.getAllApplicationInstances();
    return filterApplicationInstances(instances);
  }

  public List<ApplicationInstance> findAllApplicationInstancesLiteObject() throws PersistenceException, ConnectivityServiceException
  {
    List<ApplicationInstance> instances = dao.getAllApplicationInstancesLiteObject();
    return filterApplicationInstances(instances);
  }
  
  public List<ApplicationInstance> findAllApplicationInstancesByAppId(String id) throws PersistenceException, ConnectivityServiceException
  {
    // Returned unfiltered, unlike the other list lookups.
    return dao.getInstancesByApplicationType(id);
  }
  
  public String createApplicationInstance(ApplicationInstance instance) throws
    PersistenceException, ConnectivityServiceException
  {
    
    ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
    Logger serviceLogger = serviceContext.getLogger();
    // Find the security policy based revision of the plugin 
    ConnectivityServiceFactory serviceFactory = new ConnectivityServiceFactory(serviceContext);
    ApplicationTypesService typeService = serviceFactory.getApplicationTypesService();
    ApplicationType appType =typeService.findApplicationTypeByName(instance.getApplicationTypeRef());
    // The current type revision becomes the instance's plugin version, which
    // processSelectedSecurityPolicyFromPlugin later uses to choose the policy.
    instance.setPluginVersion(appType.getRevision());
    try
    {
      serviceLogger.log(Level.FINE,"ApplicationInstancesServiceImpl.createApplicationInstance - DOWNLOADING METADATA for "+instance.getId());
      // Metadata problems do not stop creation; they are logged as warnings and the save
      // continues.
      downloadMetadata(instance);
    }
    catch (Exception e)
    {
      serviceLogger.warning("Failed to download metadata for connection " + instance.getInstanceCode());
      serviceLogger.log(Level.WARNING, e.getMessage(), e);
    }
    // Credentials are saved before the DAO call, because saving strips the secret values from the
    // property list and adds the csfkey/csfMap pairs that get persisted.
    if(useCSF && !instance.getSecurityPolicy().equals(SecurityPolicy.NONE))
      saveCredentialsInCredentialStore(instance);
    // The context captured at entry is bound again before the remaining steps.
    ConnectivityServiceContextHolder.setContext(serviceContext);
    updateAttachments(instance);
    String refName = instance.getApplicationTypeRef();
    if(refName!=null){
      // Lowercasing matches the registry check in the first default filter, which also lowercases
      // the reference.
      instance.setApplicationTypeRef(refName.toLowerCase());
    }
    return dao.createApplicationInstance(instance);
  }
  

  /**
   * Same sequence as createApplicationInstance, ending in the DAO's clone call. Because saving
   * hashes the clone's own instance code into the key, a csfkey pair copied from the source is
   * replaced and the clone gets its own store entry.
   */
  public String cloneApplicationInstance(ApplicationInstance instance) throws
    PersistenceException, ConnectivityServiceException {

    ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();

    ConnectivityServiceFactory serviceFactory = new ConnectivityServiceFactory(serviceContext);
    ApplicationTypesService typeService = serviceFactory.getApplicationTypesService();
    typeService.findApplicationTypeByName(instance.getApplicationTypeRef());
    if (instance.getPluginVersion() != null) {
      instance.setPluginVersion(instance.getPluginVersion());
    }
    try {
      downloadMetadata(instance);
    } catch (Exception e) {
      Logger serviceLogger = serviceContext.getLogger();
      serviceLogger.warning("Failed to download metadata for connection " +
                            instance.getInstanceCode());
      serviceLogger.log(Level.WARNING, e.getMessage(), e);
    }
    if (useCSF &&!instance.getSecurityPolicy().equals(SecurityPolicy.NONE))
      saveCredentialsInCredentialStore(instance);
    ConnectivityServiceContextHolder.setContext(serviceContext);
    updateAttachments(instance);
    String refName = instance.getApplicationTypeRef();
    if(refName!=null){
      instance.setApplicationTypeRef(refName.toLowerCase());
    }
    return dao.cloneApplicationInstance(instance);
  }

  /**
   * Use the metadata cache service to download and cache metadata for the instance
   * @param instance
   * @throws ConnectivityServiceException
   */
  private void downloadMetadata(ApplicationInstance instance) throws ConnectivityServiceException
  {
    ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
    if(serviceContext==null)
      return;
    ConnectivityServiceFactory serviceFactory = new ConnectivityServiceFactory(serviceContext);
    CloudMetadataCacheService cacheService = serviceFactory.getCloudMetadataCacheService();
    cacheService.downloadMetadata(instance);
  }

  /**
   * Use the service to remove metadata from cache
   * @param instanceCode
   * @throws ConnectivityServiceException
   * @throws PersistenceException 
   */
  private void deleteDownloadedMetadata(String instanceCode) throws ConnectivityServiceException, PersistenceException
  {
    ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
    if(serviceContext==null)
      return;
    ConnectivityServiceFactory serviceFactory = new ConnectivityServiceFactory(serviceContext);
    CloudMetadataCacheService cacheService = serviceFactory.getCloudMetadataCacheService();
    cacheService.removeMetadata(instanceCode);
  }

  @Deprecated
  public void deleteApplicationInstance(String id) throws PersistenceException
  {
    dao.deleteApplicationInstance(id);
  }

  /**
   * Credentials are saved for every policy here, including NONE, so this is the path where
   * switching to NONE strips the csfkey and csfMap pairs; create and clone skip saving for NONE.
   */
  public void updateApplicationInstance(ApplicationInstance instance) throws
    PersistenceException, ConnectivityServiceException
  {
    ConnectivityServiceContext serviceContext =
      ConnectivityServiceContextHolder.getContext();
    Logger serviceLogger = serviceContext.getLogger();
    try
    {
      serviceLogger.log(Level.FINE,"Invoking DOWNLOADMETADATA for instance " + instance.getInstanceCode());
      downloadMetadata(instance);
    }
    catch (Exception e)
    {
      serviceLogger.warning("Failed to download metadata for connection " +
                            instance.getInstanceCode());
      serviceLogger.log(Level.WARNING, e.getMessage(), e);
    }

    if (useCSF) {
      saveCredentialsInCredentialStore(instance);
    }
    updateAttachments(instance);
    ConnectivityServiceContextHolder.setContext(serviceContext);
      String typeRef = instance.getApplicationTypeRef();
      if (typeRef != null)
      {
        instance.setApplicationTypeRef(typeRef.toLowerCase());
      }
      // record the current plugin revision as the update plugin version
      ConnectivityServiceFactory serviceFactory = new ConnectivityServiceFactory(serviceContext);
      ApplicationTypesService typeService = serviceFactory.getApplicationTypesService();
      // Looked up with the lowercased reference; a non-null revision is recorded as the update
      // plugin version, which policy selection reads on later finds.
      ApplicationType appType = typeService.findApplicationTypeByName(instance.getApplicationTypeRef());
      if(null!=appType.getRevision()) {
        instance.setUpdatePluginVersion(appType.getRevision());
      }
      serviceLogger.log(Level.FINE,"ApplicationInstancesServiceImpl.updateApplicationInstance() - updating application instance" + instance.getId());
      dao.updateApplicationInstance(instance);
  }

  /**
   * For each attachment: fills its property when that property is empty, records the targetWSDLURL
   * signature, and writes the content to its local path. When several attachments carry that
   * property the last signature seen wins, and it replaces any earlier sourceWSDLSignature pair.
   */
  private void updateAttachments(ApplicationInstance instance) throws
    ConnectivityServiceException
  {
    if (!instance.hasAttachments())
    {
      return;
    }
    NVPair wsdlSignatureProperty = null;
    List<NVPair> props = instance.getConnectionProperty();
    Set<Attachment> attachments = instance.getAttachments();
    for (Attachment attachment : attachments)
    {
      if (props != null)
      {
        NVPair pair =
          findProperty(attachment.getAttachmentPropertyName(), props);
        if (pair != null)
        {
          if (pair.getStringValue() == null)
            pair.setStringValue(attachment.getAttachmentName());
          if (attachment.getAttachmentPropertyName() != null && 
             attachment.getAttachmentPropertyName().equals("targetWSDLURL")) { 
            String signature = attachment.getSignature(); 
            if (signature != null) {
              wsdlSignatureProperty = new NVPair("sourceWSDLSignature", signature);
            }
          }
        }
      }
      if (attachment.getLocalFilePath() != null)
      {
        try
        {
          updateAttachmentPath(attachment);
        }
        catch (IOException e)
        {
          // A failed file write stops the loop; attachments not yet processed are left as they
          // were.
          throw new ConnectivityServiceException(e);
        }
      }
    }
    // Reaching this line with a signature implies props was non-null, since the signature is set
    // only inside the props check.
    if (wsdlSignatureProperty != null) {
      if (props.contains(wsdlSignatureProperty))
        props.remove(wsdlSignatureProperty);
      props.add(wsdlSignatureProperty);
    }
  }

  /**
   * Writes the decoded content only when no file exists at the path, creating parent directories
   * first; an existing file is kept as it is.
   */
  private void updateAttachmentPath(Attachment attachment) throws IOException
  {
    File attFile = new File(attachment.getLocalFilePath());
    if (!attFile.exists())
    {
      File attFileDir = attFile.getParentFile();
      attFileDir.mkdirs();

      try (FileOutputStream fos = new FileOutputStream(attFile)){
        fos.write(attachment.getDecodedContentBytes());
      }
    }
  }

  /**
   * Returns the first pair with that name, or null, with a linear scan.
   */
  private NVPair findProperty(String propertyName, List<NVPair> properties)
  {
    for (NVPair pair : properties)
    {
      if (pair.getName().equals(propertyName))
      {
        return pair;
      }
    }
    return null;
  }

  public List<ApplicationInstance> findApplicationInstancesByStatus(String status) throws
    PersistenceException, ConnectivityServiceException
  {
    List<ApplicationInstance> instances = dao.getInstancesByStatus(status);
    return filterApplicationInstances(instances);
  }

  /**
   * The DAO count is returned as is; the default filters applied to query results are not applied
   * to it.
   */
  public Integer getApplicationInstancesCount(String searchName, Map<String, Object> filterParamMap) throws
      PersistenceException, ConnectivityServiceException {
        return dao.getApplicationInstancesCount(searchName, filterParamMap);
  }

  public List<ApplicationInstance> findApplicationInstancesByQuery(String searchName, int start, int range, Map<String, Object> filterParamMap) throws
    PersistenceException, ConnectivityServiceException
  {
    // start and range are passed to the DAO unchanged; filtering happens afterwards, so a page can
    // hold fewer than range instances.
    List<ApplicationInstance> instances = dao.findApplicationInstancesByQuery(searchName, start, range, filterParamMap);
    return filterApplicationInstances(instances);
  }

  /**
   * Deprecated id-based wrappers: each loads the instance by id, which also fetches credentials
   * and resolves the policy, then delegates to the code-based method and wraps
   * PersistenceException.
   */
  @Deprecated
  public AuditInfo getAuditInfo(String instanceID) throws ConnectivityServiceException {
    AuditInfo info = null;
    try {
        ApplicationInstance instance = this.findApplicationInstanceById(instanceID);
        if (instance != null) {
            info = this.getInstanceAuditInfo(instance.getInstanceCode());
        }
        return info;
    } catch (PersistenceException e) {
        throw new ConnectivityServiceException(e.getMessage(), e);
    }
  }


  @Deprecated
  public void lock(String id) throws ConnectivityServiceException {
    try {
        ApplicationInstance instance = this.findApplicationInstanceById(id);
        if (instance != null) {
            this.lockInstance(instance.getInstanceCode());
        }
    } catch (PersistenceException e) {
        throw new ConnectivityServiceException(e.getMessage(), e);
    }
  }

  @Deprecated
  public boolean isLocked(String id) throws ConnectivityServiceException {
    try {
      ApplicationInstance instance = this.findApplicationInstanceById(id);
      return this.isInstanceLocked(instance.getInstanceCode());
    } catch (PersistenceException e) {
        throw new ConnectivityServiceException(e.getMessage(), e);
    }
  }

  @Deprecated
  public String lockedBy(String id) throws ConnectivityServiceException {
      String lockedBy=null;
      try {
          ApplicationInstance instance = this.findApplicationInstanceById(id);
          if (instance != null) {
              lockedBy = this.getInstanceLockedBy(instance.getInstanceCode());
          }
          return lockedBy;
      } catch (PersistenceException e) {
          throw new ConnectivityServiceException(e.getMessage(), e);
      }
  }

  @Deprecated
  public void unlock(String id) throws ConnectivityServiceException {
    try {
        ApplicationInstance instance = this.findApplicationInstanceById(id);
        if (instance != null) {
            this.unlockInstance(instance.getInstanceCode());
        }
    } catch (PersistenceException e) {
        throw new ConnectivityServiceException(e.getMessage(), e);
    }
  }

  @Deprecated
  public Date getLockedDate(String id) throws ConnectivityServiceException {
    Date lockedDate=null;
    try {
        ApplicationInstance instance = this.findApplicationInstanceById(id);
        if (instance != null) {
            lockedDate = this.getInstanceLockedDate(instance.getInstanceCode());
        }
        return lockedDate;
    } catch (PersistenceException e) {
        throw new ConnectivityServiceException(e.getMessage(), e);
    }
  }

  /**
   * Thin code-based lock operations that delegate straight to the DAO.
   */
  public void unlockAllSessions() throws PersistenceException, ConnectivityServiceException {
    dao.unlockAllSessions();
  }

  public Date getInstanceLockedDate(String instanceCode) throws PersistenceException, ConnectivityServiceException {
    return dao.getLockedDate(instanceCode);
  }

  public boolean isInstanceLocked(String instanceCode) throws PersistenceException, ConnectivityServiceException{
    return dao.isLocked(instanceCode);
  }

  public void lockInstance(String instanceCode) throws PersistenceException, ConnectivityServiceException {
    dao.lock(instanceCode);
  }

  public String getInstanceLockedBy(String instanceCode) throws PersistenceException, ConnectivityServiceException {
    return dao.lockedBy(instanceCode);
  }

  public void unlockInstance(String instanceCode) throws PersistenceException, ConnectivityServiceException {
    dao.unlock(instanceCode);
  }
  
  public AuditInfo getInstanceAuditInfo(String instanceCode) throws ConnectivityServiceException {
    try {
        return dao.getAuditInfo(instanceCode);
    } catch (PersistenceException e) {
        throw new ConnectivityServiceException(e.getMessage(), e);
    }
  }

  /**
   * A null group ID selects the plain DAO delete in the overload below.
   */
  public void deleteApplicationInstanceByCode(String instanceCode) throws PersistenceException, ConnectivityServiceException{
    this.deleteApplicationInstanceByCode(instanceCode, null);
  }
  /**
   * Deletes in order: CCS-linked entities, local attachment folders and the credential store
   * entry, then the DAO row, then cached metadata. A ConnectivityServiceException in the first
   * stage is only logged, so the DAO delete still runs; metadata removal failures are logged too.
   */
  public void deleteApplicationInstanceByCode(String instanceCode, String groupId) throws PersistenceException, ConnectivityServiceException{
    try {
      // Loading by code also fetches credentials when useCSF is set and resolves the plugin policy
      // before deletion starts.
      ApplicationInstance inst = findApplicationInstanceByInstanceCode(instanceCode);
      if (inst != null) {
        try {

          // validate if the instance being deleted is an automated ICS trigger instance created in CCS. If yes we need to delete 
          // all the CCS entities associated with this trigger too
          if (CommonUtils.isFeatureEnabled(CCSUtils.FEATURE_CCS_INTEGRATION) && CCSUtils.isCCSAppInstance(inst)) {
            CCSUtils.deleteAssociatedCCSEntities(inst);
          } 
        } catch (ConnectivityServiceException e) {
          throw e;
        }
        Set<Attachment>attachments = inst.getAttachments();
        if(attachments!=null && attachments.size()>0)
        {
          for(Attachment att: attachments)
          {
            if(att.getLocalFilePath()!=null)
            {
              File f = new File(att.getLocalFilePath());
              if(f.exists())
              {
                // The whole parent folder of each existing attachment file is removed, not only
                // the file.
                ServiceUtils.removeFolder(f.getParentFile());
              }
            }
          }
        }
      }
      if (useCSF)
      {
        deleteCredentialsFromCredentialStore(instanceCode);
      }
    } catch (ConnectivityServiceException e) {
      ConnectivityServiceContext sc = ConnectivityServiceContextHolder.getContext();
      Logger logger = sc.getLogger();
      logger.log(Level.SEVERE, e.getMessage(), e);
    }
    // A blank group ID counts as absent; for example "  " trims to length 0 and uses the plain
    // delete.
    if (groupId != null && groupId.trim().length() > 0) {
    dao.deleteApplicationByInstanceCode(instanceCode, groupId);
    } else {
      dao.deleteApplicationByInstanceCode(instanceCode);
    }
    try {
      deleteDownloadedMetadata(instanceCode);
    } catch (Exception e) {
      ConnectivityServiceContext sc = ConnectivityServiceContextHolder.getContext();
      Logger logger = sc.getLogger();
      logger.log(Level.SEVERE, e.getMessage(), e);
    }
  }

  public void unlockAllInstances() throws PersistenceException, ConnectivityServiceException {
    dao.unlockAllInstances();
  }
  
  public boolean hasApplicationInstances() throws PersistenceException, ConnectivityServiceException {
    return dao.hasApplicationInstances();
  }
  
  public LockInfo getInstanceLockInfo(String instanceCode) throws PersistenceException, ConnectivityServiceException {
    return dao.getLockInfo(instanceCode);
  }
  
  public SecuredAuditInfo getInstanceSecuredAuditInfo(String instanceCode) throws PersistenceException, ConnectivityServiceException {
    return dao.getSecuredAuditInfo(instanceCode);
  }

  /**
   * The static cache is shared by every service object; being a WeakHashMap, an entry can vanish
   * once its key string is no longer strongly referenced elsewhere, so callers must handle a null
   * result.
   */
  public Attachment getCachedAttachment(String attachmentKey) throws ConnectivityServiceException
  {
    return attachmentCache.get(attachmentKey);
  }

  public void setCachedAttachment(String key, Attachment attachment)
  {
    attachmentCache.put(key, attachment);
  }

  /**
   * Three branches: TEMPLATE_BASED parses the type's template into definitions of every group, or
   * returns null when no policy info matches; CUSTOM returns the type's CREDENTIALS definitions;
   * any other policy returns the fixed definitions with NLS tokens converted.
   */
  public List<PropertyDefinition> getSecurityPolicyProperties(String applicationTypeName,
                                                              SecurityPolicy securityPolicy) throws ConnectivityServiceException
  {
    if(securityPolicy == SecurityPolicy.TEMPLATE_BASED) {
    try {
      return propertyDefinitionsForTemplateBasedPolicy(applicationTypeName,
                                                       securityPolicy);
    }catch (Exception e) {
      throw new ConnectivityServiceException("Error getting properties for security policy " + securityPolicy + " and connector name " + applicationTypeName, e);
      }
    } if(securityPolicy != SecurityPolicy.CUSTOM){
      List<PropertyDefinition> propDefs = SecurityPolicyPropertyDefinitionsFactory.getPropertyDefinitions(securityPolicy);
      NLSUtil.convertNLSTokens(propDefs);
      return propDefs;
    }
    try
    {
      ApplicationType at = findApplicationTypeByName(applicationTypeName);
      List<PropertyDefinition> defs = at.getConnectionInfo();
      List<PropertyDefinition> credentialDefs = new ArrayList<PropertyDefinition>();
      for (PropertyDefinition def : defs)
      {
        if (def.getPropertyGroup() == PropertyGroup.CREDENTIALS)
        {
          credentialDefs.add(def);
        }
      }
      return credentialDefs;
      
    }
    catch (PersistenceException e)
    {
      throw new ConnectivityServiceException("Error getting properties for security policy " + securityPolicy + " and connector name " + applicationTypeName, e);
    }
  }

  
  /**
   * Uses the first policy info whose policy equals the given one and returns null when none does.
   */
  private List<PropertyDefinition> propertyDefinitionsForTemplateBasedPolicy(String name, SecurityPolicy policy) throws Exception, PersistenceException,IOException,
      JAXBException {
    ApplicationType at = findApplicationTypeByName(name);
    List<SecurityPolicyInfo> spInfos = at.getSecurityPolicyInfos();     
    for (SecurityPolicyInfo spInfo : spInfos) {
        if (spInfo.getPolicy().equals(policy)) {
            return propertyDefinitionsFromTemplate(spInfo.getTemplate());
        }
    }
    return null;

  }


  /**
   * The template string is base64 that decodes to JSON; the media-type property switches the JAXB
   * unmarshaller from XML to JSON input.
   */
  private List<PropertyDefinition> propertyDefinitionsFromTemplate(String template) throws Exception {
    Unmarshaller um = AuthTemplate.unmarshaller();
    um.setProperty("eclipselink.media-type", "application/json");
    AuthTemplate authTemplate = (AuthTemplate) um.unmarshal(new
                                                            ByteArrayInputStream(OAuthUtil.decodeBase64Binary(template,
                                                                                                              null).getBytes()));

    List<PropertyDefinition> definitions = new ArrayList<PropertyDefinition>();
    
    if ( authTemplate.getUserInput()!= null) {
        for (UserInputType.PropertyDefinitions definition:
                authTemplate.getUserInput().getPropertyDefinitions()) {
            PropertyDefinition tmp = new PropertyDefinition();
            tmp.setPropertyName(definition.getName());
            tmp.setDisplayName(definition.getDisplayName());
            tmp.setPropertyDescription(definition.getDescription());
            // Type and group names are uppercased to enum constants, so "string" maps to STRING;
            // an unknown name makes valueOf throw IllegalArgumentException, which
            // getSecurityPolicyProperties wraps.
            tmp.setPropertyType(PropertyType.valueOf(definition.getType().toUpperCase()));
            tmp.setPropertyGroup(PropertyGroup.valueOf(definition.getPropertyGroup().toUpperCase()));
            tmp.setShortDescription(definition.getShortDescription());
            tmp.setRequired(definition.isRequired());
            tmp.setPersistent(definition.isPersistent());
            tmp.setLength(definition.getLength());
            definitions.add(tmp);
        }
    }
    return definitions;
}
  
  /**
   * Same as getSecurityPolicyProperties without the template branch, except that CUSTOM also keeps
   * only definitions whose property scope is the given role.
   */
  public List<PropertyDefinition> getRoleBasedSecurityPolicyProperties(IntegrationRole role, String applicationTypeName, 
                                                                                     SecurityPolicy securityPolicy) throws ConnectivityServiceException {
      if (securityPolicy != SecurityPolicy.CUSTOM) {
        List<PropertyDefinition> propDefs = SecurityPolicyPropertyDefinitionsFactory.getPropertyDefinitions(securityPolicy);
        NLSUtil.convertNLSTokens(propDefs);
        return  propDefs;
      } else {
        try {
          ApplicationType at = findApplicationTypeByName(applicationTypeName);
          List<PropertyDefinition> defs = at.getConnectionInfo();
          List<PropertyDefinition> credentialDefs = new ArrayList<PropertyDefinition>();
          for (PropertyDefinition def : defs) {
            if (def.getPropertyGroup() == PropertyGroup.CREDENTIALS && def.getPropertyScope() == role) {
              credentialDefs.add(def);
            }
          }
          return credentialDefs;
        }
        catch (PersistenceException e) {
          throw new ConnectivityServiceException("Error getting properties for security policy " + securityPolicy + " and connector name " + applicationTypeName, e);
        }
      }
    }


  
  /**
   * A plugin config with managed security selects OWSM_STORE; a missing config or any other config
   * uses DEFAULT_STORE.
   */
  private String getStoreToUse(ApplicationInstance instance)
  {
    ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
    ConnectivityServiceFactory serviceFactory = new ConnectivityServiceFactory(serviceContext);
    try
    {
      AdapterRegistrationService adapterRegistrationService =
        serviceFactory.getAdapterRegistrationService();
      AdapterPluginConfig adapterConfig = adapterRegistrationService.findAdapterPluginConfig(instance.getApplicationTypeRef());
      if (adapterConfig == null || !adapterConfig.isManagedSecurity())
      {
        return DEFAULT_STORE;
      }
      else
      {
        return OWSM_STORE;
      }
    }
    catch (ConnectivityServiceException e)
    {
      // Rethrown as CloudAdapterException, which must be unchecked since this method declares no
      // exceptions; callers see it outside their ConnectivityServiceException handling.
      throw new CloudAdapterException(e.getMessage(), e);
    }
  }
  /**
   * Apply the default filters to application instances, removing those that any filter rejects
   * @param instances
   * @return the filtered list
   */
  private List<ApplicationInstance> filterApplicationInstances(List<ApplicationInstance> instances)
  {
    // A null list passes through as null; otherwise the list must support removal through its
    // iterator, since rejected instances are removed in place.
    if(instances!=null)
    {
      Iterator<ApplicationInstance> it = instances.iterator();
      while(it.hasNext())
      {
        ApplicationInstance instance = it.next();
        for(Filter f: defaultFilters)
        {
          if(!f.accept(instance))
          {
            it.remove();
            // The first rejecting filter removes the instance, and the remaining filters are not
            // consulted for it.
            break;
          }
        }
      }
    }
    return instances;
  }

  /**
   * Parses the content string into a transient instance, wrapping any parse error, and requires
   * its application type to exist before the DAO updates percentage and status from it.
   */
  public ApplicationInstance updateApplicationInstancePercentCompletionAndStatus(String icsAppInstanceContent) throws PersistenceException,
      ConnectivityServiceException {
    ApplicationInstance appInstance = null;
    try{
      appInstance = ApplicationInstance.fromContentString(icsAppInstanceContent);
    }catch (Exception e){
      throw new ConnectivityServiceException(e.getMessage(), e);
    }
    String appTypeName = appInstance.getApplicationTypeRef();    
    ApplicationType appType = findApplicationTypeByName(appTypeName);
    if(appType == null){
      throw new ConnectivityServiceException("Failed to find application type for: " + appTypeName);
    }
    return dao.updateApplicationInstancePercentCompletionAndStatus(appInstance, appType);
  }


  /**
   * Lists the .wsdl entries of a zip that lie at most one directory deep.
   *
   * @param zipbytes the zip file content
   * @return the entry names prefixed with "./"
   * @throws ConnectivityServiceException if the zip cannot be read or contains no such wsdl
   */
  public List<String> getWsdlListFromZip(byte[] zipbytes) throws ConnectivityServiceException
  {
    List<String> wsdlList = new ArrayList<String>();
    try
    {
      if (zipbytes != null)
      {
        ByteArrayInputStream zipinputStream =
          new ByteArrayInputStream(zipbytes);
        ZipInputStream zipStream =
          new ZipInputStream(zipinputStream);
        ZipEntry entry = null;
        for (entry = zipStream.getNextEntry(); entry != null;
             entry = zipStream.getNextEntry())
        {
          // The suffix match is case-sensitive, so an entry named "A.WSDL" is not listed.
          if (entry.getName().endsWith(".wsdl"))
          {
            // Entry depth is counted by path segments: "a.wsdl" gives 1 and "dir/a.wsdl" gives 2,
            // both kept, while "d1/d2/a.wsdl" gives 3 and is skipped.
            String[] countDir = entry.getName().split("/");
            String listName = "./" + entry.getName();
            if (countDir.length <= 2)
            {
              wsdlList.add(listName);
            }
          }
          zipStream.closeEntry();
        }
        zipStream.close();
      }
    }
    catch (IOException e)
    {
      throw new ConnectivityServiceException(e);
    }
    ConnectivityServiceContext sc =
      ConnectivityServiceContextHolder.getContext();
    Logger logger = sc.getLogger();
    // Null input also ends here, with an empty list and the same exception; this check needs a
    // bound context for the logger.
    if (wsdlList.size() == 0)
    {
      logger.log(Level.FINE, "No wsdl's found in the zip");
      // If no wsdl is found, error out.
      throw new ConnectivityServiceException("Invalid zip. Please make sure the zip has atleast one wsdl in it.");
    }
    logger.log(Level.FINE, "Number of wsdl's found in the zip: ",
               wsdlList.size());
    return wsdlList;
  }

}

/*
 * Looks up, creates, updates and removes application types through a DAO, keeping a static
 * per-locale cache of types keyed by id and a per-locale count of how many types exist. Single
 * lookups check the current locale's cache first, fall back to the DAO, cache what it returns, and
 * then localize NLS tokens once per object when conversion is required. findAllApplicationTypes
 * reloads from the DAO when the cached size differs from the recorded count, then runs the default
 * filters on the result. The caches, the filters and the logger are static, so all instances share
 * them, while each instance holds its own DAO.
 */
package oracle.cloud.connectivity.services;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import oracle.cloud.adapter.common.CloudAdapterRegistry;
import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connectivity.Adapter;
import oracle.cloud.connectivity.ApplicationType;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.Filter;
import oracle.cloud.connectivity.SecurityPolicy;
import oracle.cloud.connectivity.SecurityPolicyPropertyDefinitionsFactory;
import oracle.cloud.connectivity.persistence.ApplicationTypeDAO;
import oracle.cloud.connectivity.persistence.CloudConnectivityDAOFactory;
import oracle.cloud.connectivity.persistence.PersistenceException;
import oracle.cloud.connectivity.services.util.NLSUtil;
import oracle.tip.tools.ide.adapters.cloud.api.connection.PropertyDefinition;

public class ApplicationTypesServiceImpl implements ApplicationTypesService
{
    public static final String EXECUTION_CONTEXT = "ExecutionContext";
    public static final String EXECUTION_CONTEXT_ICS_ON_PREMISE = "ICS_ON_PREMISE";

    private ApplicationTypeDAO dao;
    /**
     * Per locale, the number of types taken from the last full DAO load and adjusted by create and
     * remove; findAllApplicationTypes compares it with the cached map size to decide whether to
     * reload.
     */
    private static Map<Locale, Integer> applicationTypesNumberMap = new ConcurrentHashMap<Locale, Integer>();
    /**
     * Per locale, cached types keyed by id rather than by name, so lookups by name must scan the
     * values.
     */
    private static Map<Locale, Map<String, ApplicationType>> applicationTypes = new ConcurrentHashMap<Locale, Map<String, ApplicationType>>();
    
    private static Logger logger = Logger.getLogger(ApplicationTypesServiceImpl.class.getName());
    /**
     * Filled once by the static block and applied in insertion order by filterApplicationTypes.
     */
    private static List<Filter<ApplicationType>> defaultFilters = new ArrayList<Filter<ApplicationType>>();


    static {
        // With no service context on the thread every type passes; with one, preview-only types
        // pass only in preview mode.
        Filter filter = new Filter<ApplicationType>()
        {
            @Override
            public boolean accept(ApplicationType appType)
            {
                ConnectivityServiceContext csc = ConnectivityServiceContextHolder.getContext();
                if (csc == null)
                {
                    return true;
                }
                boolean previewMode = csc.isPreviewMode();
                return previewMode || !appType.isPreviewModeOnly();
            }
        };
        defaultFilters.add(filter);

        // Hides system applications from listings.
        filter = new Filter<ApplicationType>()
        {
            @Override
            public boolean accept(ApplicationType appType)
            {
                return !appType.isSystemApplication();
            }
        };
        defaultFilters.add(filter);
        // Drops a type whose lowercased name is not registered with CloudAdapterRegistry, logging
        // a warning for each one dropped.
        filter = new Filter<ApplicationType>()
        {
            @Override
            public boolean accept(ApplicationType appType)
            {
                if (!CloudAdapterRegistry.isRegistered(appType.getName().toLowerCase()))
                {
                    logger.warning("Skipping adapter " + appType.getName() + " because it was not successfully registered");
                    return false;
                }
                return true;
            }
        };
        defaultFilters.add(filter);
        // A type flagged with FFS_ENABLED_ADAPTER passes only if the feature id made of the prefix
        // plus the type name is enabled; unflagged types always pass this filter.
        filter = new Filter<ApplicationType>()
        {
            @Override
            public boolean accept(ApplicationType appType)
            {
                if (appType.isFeatureSupported(ServiceConstants.FFS_ENABLED_ADAPTER))
                {
                    String featureID = ServiceConstants.FEATURE_FFS_ENABLED_ADAPTER_PREFIX + appType.getName();
                    if (CommonUtils.isFeatureEnabled(featureID))
                    {
                        logger.info("Adding " + appType.getName() + " as feature [" + featureID + "] is enabled");
                        return true;
                    }
                    logger.info("Skipping " + appType.getName() + " as feature [" + featureID + "] is not  enabled");
                    return false;
                }
                return true;
            }
        };
    
        defaultFilters.add(filter);
        // Checked once at class initialization, so toggling dynamic registration later does not
        // add or remove this filter.
        if (CommonUtils.isDynamicAdapterRegistrationEnabled())
        {
            filter = new Filter<ApplicationType>()
            {
                // These fields are set when the static block builds the filter, so they capture
                // the context of whichever thread first initializes the class, not of each caller.
                ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
                ConnectivityServiceFactory factory = new ConnectivityServiceFactory(serviceContext);
                PlatformTypeService platformService = null;
                // Assigns only its parameter; the caller stores the result. A factory failure is
                // logged and returns the value passed in, null at the call site, so the lookup is
                // attempted again on the next accept.
                private PlatformTypeService getPlatformTypeService(PlatformTypeService platformService)
                {
                    try
                    {
                        platformService = factory.getPlatformTypeService();
                    }
                    catch (ConnectivityServiceException e)
                    {
                        logger.warning("Skipping adapter because it is not part of dynamic adapter registration");
                    }
                    return platformService;
                }
                @Override
                public boolean accept(ApplicationType appType)
                {
                    // Outside internal compute this filter rejects every type.
                    if (!CommonUtils.isInternalCompute())
                    {
                        return false;
                    }
                    List<Adapter> adaptersList = null;
                    // this is to query platform adapter only first time when this values is null
                    if (platformService == null)
                    {
                        platformService = getPlatformTypeService(platformService);
                    }
                    // Only the service lookup is kept; the platform is queried on every call.
                    // Names are matched case-insensitively. Without the service the type is
                    // skipped.
                    adaptersList = platformService != null ? platformService.findAdapterByPlatform(CommonUtils.getSuiteMode()) : null;
                    if (adaptersList != null)
                    {
                        for (Adapter adapter : adaptersList)
                        {
                            if (adapter.getName().equalsIgnoreCase(appType.getName()))
                            {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            };
            defaultFilters.add(filter);
        }
    }

    /**
     * Takes the DAO from the given factory without reflection.
     */
    public ApplicationTypesServiceImpl(CloudConnectivityDAOFactory daoFactory)
    {
        dao = daoFactory.getApplicationTypeDAO();
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        initLogger(serviceContext);
    }

    /**
     * Loads the DAO factory by class name; see initDAO.
     */
    public ApplicationTypesServiceImpl(String factoryClass) throws ConnectivityServiceException
    {
        initDAO(factoryClass);
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        initLogger(serviceContext);
    }

    /**
     * Uses the context's persistence factory name, or CloudConnectivityDAOFactory.DEFAULT_FACTORY
     * when there is no context or it names none.
     */
    public ApplicationTypesServiceImpl() throws ConnectivityServiceException
    {
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        String persistenceFactory = serviceContext != null ? serviceContext.getPersistenceFactory() : null;
        if (persistenceFactory == null)
        {
            persistenceFactory = CloudConnectivityDAOFactory.DEFAULT_FACTORY;
        }
        initDAO(persistenceFactory);
        initLogger(serviceContext);
    }

    /**
     * The named class needs a public no-argument constructor; any failure, from an unknown class
     * to a failed cast, is rethrown as ConnectivityServiceException carrying the original message
     * and cause.
     */
    private void initDAO(String factoryClass) throws ConnectivityServiceException
    {
        try
        {
            @SuppressWarnings("rawtypes")
            Class daoFactoryClass = Class.forName(factoryClass);
            CloudConnectivityDAOFactory factory = (CloudConnectivityDAOFactory) daoFactoryClass.newInstance();
            dao = factory.getApplicationTypeDAO();
        }
        catch (Exception e)
        {
            throw new ConnectivityServiceException(e.getMessage(), e);
        }
    }

    /**
     * Writes the static logger, so a context's logger replaces it for every instance; when the
     * context supplies null the class's own logger is set again.
     */
    private void initLogger(ConnectivityServiceContext serviceContext)
    {
        if (serviceContext != null)
        {
            logger = serviceContext.getLogger();
        }
        if (logger == null)
        {
            logger = Logger.getLogger(ApplicationTypesServiceImpl.class.getName());
        }
    }

    /**
     * Lowercases the name for both the cache scan and the DAO call; a DAO hit is cached under its
     * id for the current locale.
     */
    @Override
    public ApplicationType findApplicationTypeByName(String typeName) throws PersistenceException
    {
        ApplicationType appType = getApplicationTypeByName(typeName.toLowerCase());
        if (appType == null)
        {
            appType = dao.getApplicationTypeByName(typeName.toLowerCase());

            if (appType != null)
            {
                Locale locale = NLSUtil.getLocale();
                // Creates and registers the locale's map on first use, as
                // getApplicationTypeLocaleMap does.
                Map<String, ApplicationType> appTypesLocaleMap = applicationTypes.get(locale);
                if (appTypesLocaleMap == null)
                {
                    appTypesLocaleMap = new ConcurrentHashMap<String, ApplicationType>();
                    applicationTypes.put(locale, appTypesLocaleMap);
                }
                appTypesLocaleMap.put(appType.getId(), appType);
            }
        }
        if (appType != null)
        {
            logger.fine("findApplicationTypeByName called for [" + appType.getName() + "] localized = "
                        + appType.isLocalized());
        }

        // The localized flag on the cached object makes conversion happen at most once, so later
        // lookups return the already converted object.
        if (appType != null && NLSUtil.isConversionRequired() && !appType.isLocalized())
        {
            NLSUtil.convertNLSTokens(appType);
            appType.setLocalized(true);
        }

        return appType;
    }

    /**
     * Scans the current locale's cached values for an exact match with the lowercased argument;
     * returns null when nothing matches or the locale is null.
     */
    private ApplicationType getApplicationTypeByName(String name) throws PersistenceException
    {
        Map<String, ApplicationType> appTypesLocaleMap = getApplicationTypeLocaleMap();

        if (appTypesLocaleMap != null)
        {
            for (ApplicationType appType : appTypesLocaleMap.values())
            {
                if (appType.getName().equals(name.toLowerCase()))
                {
                    return appType;
                }
            }
        }
        return null;
    }

    /**
     * Registers an empty map the first time a locale is seen, so the result is non-null whenever
     * the locale is.
     */
    private Map<String, ApplicationType> getApplicationTypeLocaleMap() throws PersistenceException
    {
        Locale locale = NLSUtil.getLocale();
        if (locale != null)
        {
            Map<String, ApplicationType> appTypesLocaleMap = applicationTypes.get(locale);
            if (appTypesLocaleMap == null)
            {
                appTypesLocaleMap = new ConcurrentHashMap<String, ApplicationType>();
                applicationTypes.put(locale, appTypesLocaleMap);
            }
            return appTypesLocaleMap;
        }
        return null;
    }

    /**
     * Same as getApplicationTypeLocaleMap, but for a caller-supplied locale rather than the
     * current one.
     */
    private Map<String, ApplicationType> getApplicationTypeLocaleMapByLocale(Locale locale) throws PersistenceException
    {

        if (locale != null)
        {
            Map<String, ApplicationType> appTypesLocaleMap = applicationTypes.get(locale);
            if (appTypesLocaleMap == null)
            {
                appTypesLocaleMap = new ConcurrentHashMap<String, ApplicationType>();
                applicationTypes.put(locale, appTypesLocaleMap);
            }
            return appTypesLocaleMap;
        }
        return null;
    }

    /**
     * Returns null without consulting the DAO when the current locale is null.
     */
    @Override
    public ApplicationType findApplicationTypeById(String id) throws PersistenceException
    {
        ApplicationType appType = null;
        Map<String, ApplicationType> appTypesLocaleMap = getApplicationTypeLocaleMap();
        if (appTypesLocaleMap != null)
        {
            // A cached entry is returned without a DAO call; a miss is read from the DAO and
            // cached only when found.
            if (appTypesLocaleMap.containsKey(id))
            {
                appType = appTypesLocaleMap.get(id);
            }
            else
            {
                appType = dao.getApplicationType(id);

                if (appType != null)
                {
                    appTypesLocaleMap.put(id, appType);
                }
            }
        }

        if (appType != null)
        {
            logger.fine("findApplicationTypeById called for [" + appType.getName() + "] localized = "
                        + appType.isLocalized());
        }

        if (appType != null && NLSUtil.isConversionRequired() && !appType.isLocalized())
        {
            NLSUtil.convertNLSTokens(appType);
            appType.setLocalized(true);
        }
        return appType;
    }

    /**
     * Returns null rather than an empty list when the cache is empty, which makes
     * findAllApplicationTypes reload. The copy lets filtering remove entries without touching the
     * cache.
     */
    private List<ApplicationType> getAllApplicationTypes() throws PersistenceException
    {
        List<ApplicationType> applicationList = null;
        Map<String, ApplicationType> appTypesLocaleMap = getApplicationTypeLocaleMap();
        if (!appTypesLocaleMap.isEmpty())
        {
            applicationList = new ArrayList<ApplicationType>();
            applicationList.addAll(appTypesLocaleMap.values());
        }
        return applicationList;
    }

    /**
     * Resolves the locale from the thread's service context before reading the count.
     */
    private Integer getApplicationTypesNumber() throws PersistenceException
    {
        Locale locale = NLSUtil.getLocale(ConnectivityServiceContextHolder.getContext());
        return getApplicationTypesNumber(locale);
    }

    /**
     * An unseen locale counts as 0; only a null locale gives null, which also forces a reload in
     * findAllApplicationTypes.
     */
    private Integer getApplicationTypesNumber(Locale locale) throws PersistenceException
    {

        if (locale != null)
        {
            Integer applicationNum = applicationTypesNumberMap.get(locale);
            return applicationNum == null ? new Integer(0) : applicationNum;
        }
        return null;
    }

    @Override
    public List<ApplicationType> findAllApplicationTypes() throws PersistenceException
    {
        List<ApplicationType> appTypes = getAllApplicationTypes();
        Integer applicationTypesNumber = getApplicationTypesNumber();
        Map<String, ApplicationType> applicationTypesLocaleMap = getApplicationTypeLocaleMap();
        // Example: a locale holding 3 types cached by single lookups but a count of 0 has 3 != 0,
        // so the full list is reloaded and the count becomes the DAO's size.
        if (appTypes == null || applicationTypesNumber == null || appTypes.size() != applicationTypesNumber)
        {
            // DAO entries are added to the locale map, not swapped for it, so ids cached earlier
            // but absent from this list stay cached.
            appTypes = dao.getAllApplicationTypes();
            if (appTypes != null)
            {
                for (ApplicationType appType : appTypes)
                {
                    applicationTypesLocaleMap.put(appType.getId(), appType);
                }
                applicationTypesNumberMap.put(NLSUtil.getLocale(), appTypes.size());
            }
        }

        // Filtering runs on every call after caching, so rejected types remain cached and are
        // filtered again each time; the list must support Iterator.remove.
        filterApplicationTypes(appTypes);
        if (appTypes != null)
        {
            for (ApplicationType applicationType : appTypes)
            {
                logger.fine("findAllApplicationTypes " + "found [" + applicationType.getName() + "] localized = "
                            + applicationType.isLocalized());
                if (NLSUtil.isConversionRequired() && !applicationType.isLocalized())
                {
                    NLSUtil.convertNLSTokens(applicationType);
                    applicationType.setLocalized(true);
                }
            }
        }
        return appTypes;
    }

    /**
     * Removes in place each type that any default filter rejects; once one filter rejects a type,
     * the rest are not asked.
     */
    private void filterApplicationTypes(List<ApplicationType> types)
    {
        if (types == null)
        {
            return;
        }
        Iterator<ApplicationType> it = types.iterator();
        while (it.hasNext())
        {
            ApplicationType type = it.next();
            for (Filter<ApplicationType> filter : defaultFilters)
            {
                if (!filter.accept(type))
                {
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * Stores the name lowercased so name lookups match, adds the security policy's connection
     * properties, persists, and then caches the type under the id the DAO returns.
     */
    @Override
    public String createApplicationType(ApplicationType type) throws PersistenceException
    {
        String applicationName = type.getName();
        type.setName(applicationName.toLowerCase());
        processDefaultSecurityPolicy(type);

        String id = dao.createApplicationType(type);
        // Read before caching so updateApplicationTypesLocalMaps can increment it; a null count
        // leaves the counts untouched.
        Integer applicationTypesNumber = getApplicationTypesNumber();

        updateApplicationTypesLocalMaps(type, id, applicationTypesNumber);

        return id;
    }

    /**
     * Caches the new type under the full locale and, for a locale like fr_FR, also under its
     * language-only locale fr. Each count goes up by one, the language-only one only when it was
     * known.
     */
    private void updateApplicationTypesLocalMaps(ApplicationType type, String id, Integer applicationTypesNumber)
                                                                                                                 throws PersistenceException
    {
        //update localMap 
        Locale locale = NLSUtil.getLocale();
        // A locale string without an underscore, such as en, yields no language-only locale, so
        // only its own count and map change.
        Locale langLocale = (locale.toString().contains("_") ? new Locale(locale.toString().substring(0,
                                                                                                      locale.toString().indexOf("_"))) : null);
        if (applicationTypesNumber != null)
        {
            applicationTypesNumberMap.put(locale, ++applicationTypesNumber);
            if (langLocale != null && applicationTypesNumberMap.get(langLocale) != null)
            {
                applicationTypesNumberMap.put(langLocale, applicationTypesNumberMap.get(langLocale) + 1);
            }

        }
        // Unlike the count, the language-only map always receives the type, since
        // getApplicationTypeLocaleMapByLocale creates it when missing.
        getApplicationTypeLocaleMapByLocale(locale).put(id, type);
        if (langLocale != null)
        {
            getApplicationTypeLocaleMapByLocale(langLocale).put(id, type);
        }
    }

    /**
     * Chooses the type's default policy, else the first supported policy, else BASIC_AUTH, and
     * appends that policy's property definitions to the connection info, skipping any already
     * present by equals.
     */
    private void processDefaultSecurityPolicy(ApplicationType type)
    {
        SecurityPolicy policy = type.getDefaultSecurityPolicy();
        if (policy == null)
        {
            List<SecurityPolicy> policies = type.getSupportedSecurityPolicies();
            if (policies != null && policies.size() > 0)
            {
                policy = policies.get(0);
            }
            if (policy == null)
            {
                policy = SecurityPolicy.BASIC_AUTH;
            }
        }
        List<PropertyDefinition> definitions =
                                               SecurityPolicyPropertyDefinitionsFactory.getPropertyDefinitions(policy);
        if (definitions != null)
        {
            List<PropertyDefinition> connectionInfo = type.getConnectionInfoOrig();
            // When there is no original connection info, an empty list is set on the type before
            // it is filled.
            if (connectionInfo == null)
            {
                connectionInfo = new ArrayList<PropertyDefinition>();
                type.setConnectionInfo(connectionInfo);
            }
            for (PropertyDefinition pd : definitions)
            {
                if (!connectionInfo.contains(pd))
                {
                    connectionInfo.add(pd);
                }
            }
        }
    }

    @Override
    public void removeApplicationType(String name) throws PersistenceException
    {
        // The cache scan lowercases the name, while the DAO calls below use the name as given.
        ApplicationType appType = getApplicationTypeByName(name);

        if (appType != null)
        {
            // A cache hit removes the id from every locale's map, not only the current one.
            for (Locale locale : applicationTypes.keySet())
            {
                applicationTypes.get(locale).remove(appType.getId());
            }
        }
        else
        {
            appType = dao.getApplicationTypeByName(name);
        }

        if (appType != null)
        {
            dao.removeApplicationTypeByName(name);
            // Every recorded count drops by one, whichever locales actually held the type; if
            // neither the cache nor the DAO has the type, NOT_FOUND is thrown before anything
            // changes.
            for (Locale locale : applicationTypesNumberMap.keySet())
            {
                Integer applicationTypesNumber = getApplicationTypesNumber(locale);
                applicationTypesNumberMap.put(locale, --applicationTypesNumber);
            }
        }
        else
        {
            throw new PersistenceException(name, PersistenceException.REASON_CODE.NOT_FOUND, "No ApplicationType found with name " + name);
        }
    }

    /**
     * Persists first, then refreshes each locale cache that holds the id, localizing for that
     * locale. The caller's locale caches the given object; every other locale caches its own copy
     * read back from the DAO. The DAO update has already happened when NOT_FOUND is thrown.
     */
    @Override
    public void updateApplicationType(ApplicationType type) throws PersistenceException
    {
        String applicationTypeName = type.getName();
        type.setName(applicationTypeName.toLowerCase());

        processDefaultSecurityPolicy(type);
        dao.updateApplicationType(type);
        for (Locale locale : applicationTypes.keySet())
        {
            if (applicationTypes.get(locale).containsKey(type.getId()))
            {
                logger.fine("updateApplicationType called for [" + type.getName() + "] localized = "
                            + type.isLocalized());

                // A separate object per locale lets convertNLSTokens localize it for that locale
                // without changing the caller's object.
                ApplicationType localeType = NLSUtil.getLocale().equals(locale) ? type : dao.getApplicationType(type.getId());
                if (NLSUtil.isConversionRequired() && !localeType.isLocalized())
                {
                    NLSUtil.convertNLSTokens(localeType, locale);
                    localeType.setLocalized(true);
                }
                applicationTypes.get(locale).put(type.getId(), localeType);
            }
            else
            {
                // a missing cache entry is only an error for the caller's current locale
                if (NLSUtil.getLocale().equals(locale))
                {
                    throw new PersistenceException(type, PersistenceException.REASON_CODE.NOT_FOUND,
                                                   "The caller is trying to update the ApplicationType with id "
                                                           + type.getId() + ". It does not exist in the cache");
                }
            }
        }
    }

    /**
     * Empties both maps for all locales, so the next findAllApplicationTypes reloads from the DAO.
     */
    @Override
    public void clearApplicationTypesCache() throws PersistenceException
    {
        applicationTypes.clear();
        applicationTypesNumberMap.clear();
    }

}

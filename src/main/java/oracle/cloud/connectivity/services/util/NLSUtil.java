/*
 * Replaces NLS tokens of the form ${nls.KEY} in adapter metadata with strings from resource
 * bundles for the locale of the current connectivity service context. Covered fields include
 * display names, descriptions, property definitions, choice keys, and vendor and feature info. The
 * locale and logger come from the thread's context when present, otherwise the JVM default locale
 * and a class logger are used. Lookups first try the cloud adapter bundle, whose parent may be the
 * adapter's own bundle, found through the adapter registry and cached in a static map by adapter
 * name and locale. They then try a default cloud bundle, and finally keep the token text
 * unchanged. Metadata objects are updated in place through their setters.
 */
package oracle.cloud.connectivity.services.util;

import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.adapter.CloudAdapterResourceBundleBase;
import oracle.cloud.adapter.common.CloudAdapterRegistry;
import oracle.cloud.connectivity.ApplicationType;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.FeatureInfo;
import oracle.cloud.connectivity.FeatureInfoProperty;
import oracle.cloud.connectivity.VendorInfo;
import oracle.cloud.connectivity.services.AdapterRegistrationService;
import oracle.cloud.connectivity.services.ConnectivityServiceException;
import oracle.cloud.connectivity.services.ConnectivityServiceFactory;
import oracle.cloud.connectivity.services.MetadataDownloadStatus;
import oracle.cloud.connectivity.services.ServiceConstants;
import oracle.tip.tools.ide.adapters.cloud.api.connection.Key;
import oracle.tip.tools.ide.adapters.cloud.api.connection.PropertyDefinition;
import oracle.tip.tools.ide.adapters.cloud.api.connection.PropertyType;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginConfig;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class to handle the NLS tokens
 *
 */

public class NLSUtil {
	
	/**
	 * Holds adapter bundles keyed by lowercase adapter name plus locale string, or, from getLabel,
	 * by the config's bundle name plus locale. The map is shared across threads, is filled only
	 * after a successful load and is never cleared here.
	 */
	private static Map<String, ResourceBundle> resourceBundleMap = new ConcurrentHashMap<String, ResourceBundle>();
	
	/**
	 * Returns false without a context. With a context, the CONVERT_NLS_TOKEN context object
	 * decides, and an unset flag counts as true.
	 */
	public static boolean isConversionRequired() {
		ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
		if (serviceContext == null) {
			return false;
		}
		Logger logger = getLogger(serviceContext);
		Boolean conversionRequired = (Boolean)serviceContext.getContextObject(ServiceConstants.CONVERT_NLS_TOKEN);
		if (logger.isLoggable(Level.FINEST))
			logger.info("Conversion Required Flag     :   "+conversionRequired);
		if (conversionRequired != null) {
			return conversionRequired;
		}
		return true;
			
	}

	/**
	 * 
	 * @param stringValue NLS Token of the form ${nls.....}  e.g ${nls.xxxxxxx} , ${nls.xxxx.yyyy}
	 * @param Locale Specific Resource Bundle to be used to resolve the token
	 * @return Translated String, Friendly Name of the property
	 */
	public static String getNLSToken(String stringValue,ListResourceBundle bundle){
		return getNLSToken(stringValue,bundle, null);
	}

	/**
	 * 
	 * @param stringValue NLS Token of the form ${nls.....}  e.g ${nls.xxxxxxx} , ${nls.xxxx.yyyy}
	 * @param Locale Specific Resource Bundle to be used to resolve the token
	 * @param Default Resource Bundle to be used to resolve the token if its not found in the bundle pass as paramter
	 * @return Translated String, Friendly Name of the property
	 */	
	public static String getNLSToken(String stringValue,ListResourceBundle bundle , ResourceBundle defaultResourceBundle) {
		Logger logger = getLogger(ConnectivityServiceContextHolder.getContext());
		if (logger.isLoggable(Level.FINEST))
			logger.log(Level.FINE,"getNLSToken called with value = ["+ stringValue +"]");
		// The text must start with "${nls" and its last "}" must lie past index 5, so "${nls}"
		// comes back unchanged. The key starts at index 6, skipping "${nls" and the separator
		// after it: "${nls.CONN_NAME}" yields "CONN_NAME".
		if(stringValue != null && stringValue.startsWith("${nls") && stringValue.indexOf("${nls") + 5 < stringValue.lastIndexOf("}")){
			String property = stringValue.substring(6,stringValue.lastIndexOf("}"));
			String propertyValue = null;
			try {
				// getString also searches the bundle's parent chain, which is how the adapter
				// bundle set by getCloudResourceBundle is reached.
				propertyValue = bundle.getString(property);
			}
			catch(MissingResourceException e){
				if (logger.isLoggable(Level.WARNING)){
					logger.warning("Not able to find the property in the bundle  :" + property);
				}
			}

			try{
				// The default bundle is consulted only when the first lookup found nothing. A key
				// missing from both bundles leaves the original token as the result.
				if(propertyValue == null && defaultResourceBundle!=null){
					propertyValue = defaultResourceBundle.getString(property);
				}
			}
			catch(MissingResourceException e){
				if (logger.isLoggable(Level.WARNING)){
					logger.warning("Not able to find the property in the default sdk bundle  :" + property);
				}
			}

			propertyValue = propertyValue != null?propertyValue:stringValue;
			if (logger.isLoggable(Level.FINEST))
				logger.log(Level.FINE,"Value for the Token : " + stringValue + "     is : "+ propertyValue);
			return propertyValue;
		}
		else {
			return stringValue;
		}
	}
	
	/**
	 * Converts all the NLS Tokens present in list of PropertyDefinition
	 * @param Collection of PropertyDefinition
	 */
	public static void convertNLSTokens(List<PropertyDefinition> definitions){
		
		Logger logger = getLogger(ConnectivityServiceContextHolder.getContext());
		
		Locale locale = getLocale(ConnectivityServiceContextHolder.getContext());
		
		// A null list is logged and ignored, and null entries are skipped below.
		if(definitions == null){
			logger.log(Level.WARNING, "The PropertyDefinition collection is null!");
			return;
		}
		// The locale-specific cloud bundle is tried first. The second bundle is loaded without a
		// locale, so it uses the JVM default locale, and it serves as the fallback. Both are cast
		// to CloudAdapterResourceBundleBase, so the bundle family has to extend it.
		CloudAdapterResourceBundleBase bundle = (CloudAdapterResourceBundleBase)ResourceBundle.getBundle("oracle.cloud.adapter.CloudAdapterResourceBundle", locale);
		CloudAdapterResourceBundleBase defaultResourceBundle = (CloudAdapterResourceBundleBase)ResourceBundle.getBundle("oracle.cloud.adapter.CloudAdapterResourceBundle");
		for(PropertyDefinition propertyDefinition : definitions){
			if(propertyDefinition == null){
				logger.log(Level.WARNING, "Found a null property defintion!");
				continue;
			}
			propertyDefinition.setDisplayName(getNLSToken(propertyDefinition.getDisplayName(),bundle,defaultResourceBundle));
			propertyDefinition.setPropertyDescription(getNLSToken(propertyDefinition.getPropertyDescription(),bundle,defaultResourceBundle));
			propertyDefinition.setShortDescription(getNLSToken(propertyDefinition.getShortDescription(),bundle,defaultResourceBundle));
			// Only CHOICE properties carry keys whose display names are translated.
			if(PropertyType.CHOICE.equals(propertyDefinition.getPropertyType())){
				List<Key> keys = propertyDefinition.getKeys();
				for(Key key : keys){
					key.setDisplayName(getNLSToken(key.getDisplayName(),bundle,defaultResourceBundle));
				}
			}
		}
	} 
	
	/**
	 * Returns the Locale string for a given Download status
	 * @param Catalog Download status
	 * @return Downaload status friendly name
	 */
	public static String getMetadataDownloadStatusLocaleString(MetadataDownloadStatus metadataDownloadStatus){
		
		Logger logger = getLogger(ConnectivityServiceContextHolder.getContext());
		Locale locale = getLocale(ConnectivityServiceContextHolder.getContext());
		
		CloudAdapterResourceBundleBase resourceBundle = 
		(CloudAdapterResourceBundleBase)ResourceBundle.getBundle("oracle.cloud.adapter.CloudAdapterResourceBundle", locale);
		
		String downloadStatusLocaleString = null;
		// A null status gives null. Otherwise the enum constant name of its download state is the
		// bundle key, and the name itself is returned when the key is missing or maps to a blank
		// string.
		if(metadataDownloadStatus == null){
			logger.warning("Received a null MetadataDownloadStatus");
			return downloadStatusLocaleString;
		}
		String downloadStateName = metadataDownloadStatus.getDownloadState().name();
		try {
			downloadStatusLocaleString = resourceBundle.getString(downloadStateName);
		}
		catch(MissingResourceException e){
			if (logger.isLoggable(Level.WARNING)){
				logger.warning("Not able to find the locale string for the download status " + downloadStateName + " in the bundle oracle.cloud.adapter.CloudAdapterResourceBundle_"+ locale.getLanguage());
			}
		}
		downloadStatusLocaleString = StringUtils.isBlank(downloadStatusLocaleString)?downloadStateName:downloadStatusLocaleString;
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE,"Locale String for the download state : " + downloadStateName + "     is : "+ downloadStatusLocaleString);
		return downloadStatusLocaleString;
	} 

	/**
	 * Returns a new instance of the cloud bundle for the current locale, with the adapter's own
	 * bundle as its parent. A key missing from the cloud bundle is then looked up in the adapter
	 * bundle.
	 */
	private static ListResourceBundle getCloudResourceBundle(String bundleName, String appTypeName) {
		Logger logger = getLogger(ConnectivityServiceContextHolder.getContext());
		Locale locale = getLocale(ConnectivityServiceContextHolder.getContext());

		CloudAdapterResourceBundleBase resourceBundle = 
				(CloudAdapterResourceBundleBase)ResourceBundle.getBundle("oracle.cloud.adapter.CloudAdapterResourceBundle", locale);

		if (resourceBundle != null) {
			try {
				// Uses the class's no-argument constructor. If that fails, the error is only
				// logged and the instance returned by getBundle is kept.
				resourceBundle = resourceBundle.getClass().getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				logger.log(Level.WARNING, "Unable to create the cloud resource bundle", e);
			}

			// Search in local map
			ResourceBundle adapterResourceBundle = resourceBundleMap.get(bundleName);

			// On a cache miss, the bundle name is read from the adapter's plugin config, which is
			// looked up by lowercase adapter name through the registration service. A
			// ConnectivityServiceException is logged and leaves the name null, so no adapter
			// bundle is loaded.
			if (adapterResourceBundle == null) {
				// Try to locate adapter from adapter registry
				String strAdapterResourceBundle = null;
				try {
					ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
					final ConnectivityServiceFactory factory = new ConnectivityServiceFactory(serviceContext);
					final AdapterRegistrationService service = factory.getAdapterRegistrationService();
					logger.info("Reading resource bundle name from application config for the connector " + appTypeName);
					if (service != null){
						final AdapterPluginConfig appConfig = service.findAdapterPluginConfig(appTypeName.toLowerCase());
						if (appConfig != null) {
							strAdapterResourceBundle = appConfig.getResourceBundle();
						}
					}
				}
				catch (ConnectivityServiceException e){
					if (logger.isLoggable(Level.WARNING))
						logger.warning("Not able to get the Adapter resource bundle for the connector :  " + appTypeName + "   Error Message  :" + e.getMessage());					
				}
				if (logger.isLoggable(Level.FINE))
					logger.info(appTypeName + "  Adapter Resource Bundle " + strAdapterResourceBundle);

				if (strAdapterResourceBundle != null) {
					// Get the adapter classloader

					ClassLoader cl =  CloudAdapterRegistry.getAdapterClassLoader(appTypeName);
					if (cl == null){
						cl = Thread.currentThread().getContextClassLoader();
					}
					try {
						if (cl != null)
							adapterResourceBundle = ResourceBundle.getBundle(strAdapterResourceBundle, locale, cl);
						else
							adapterResourceBundle = ResourceBundle.getBundle(strAdapterResourceBundle, locale);

						// Only a successful load is cached, so a failed load is attempted again on
						// the next call.
						resourceBundleMap.put(bundleName, adapterResourceBundle);
					} catch (MissingResourceException e) {
						logger.log(Level.WARNING, "Unable to load resource bundle " + strAdapterResourceBundle, e);
					}
					catch (Exception e) {
						logger.log(Level.WARNING, "Error encountered while loading resource bundle " + strAdapterResourceBundle, e);
					}
				}
			}
			// The parent is set on this call's own instance, not on the shared one that
			// ResourceBundle.getBundle returns. When no adapter bundle was found, it stays null.
			resourceBundle.setParent(adapterResourceBundle);
		}
		return resourceBundle;		
	}

	/**
	 * Converts all the NLS Tokens present list of Propert Definitions , Displayname, PropertyDescription for the specified Application and UI Locale	 * 
	 */
	public static void convertNLSTokens(ApplicationType appType) {
		// Uses the context locale, or the JVM default when there is no context or the context has
		// no locale.
		Locale locale = getLocale(ConnectivityServiceContextHolder.getContext());
		convertNLSTokens(appType, locale);
	}


	/**
	 * Converts all the NLS Tokens present list of Propert Definitions , Displayname, PropertyDescription for the specified Application and UI Locale	 * 
	 */
	public static void convertNLSTokens(AdapterPluginConfig adapterPluginConfig) {
		Locale locale = getLocale(ConnectivityServiceContextHolder.getContext());
		convertNLSTokens(adapterPluginConfig, locale);
	}

	/**
	 * Does nothing for adapters not registered under their lowercase name. The cache key is that
	 * name plus locale.toString(), so adapter "Erp" with locale fr_FR gives "erpfr_FR". The
	 * config's texts, property definitions when the list is present, vendor info and feature info
	 * are all translated through the adapter-aware cloud bundle, with the default cloud bundle as
	 * fallback.
	 */
	public static void convertNLSTokens(AdapterPluginConfig adapterPluginConfig, Locale locale) {
		if (!CloudAdapterRegistry.isRegistered(adapterPluginConfig.getAdapterName().toLowerCase())) {
			return;
		}

		Logger logger = getLogger(ConnectivityServiceContextHolder.getContext());

		String bundleName = adapterPluginConfig.getAdapterName().toLowerCase() + locale.toString();
		if (logger.isLoggable(Level.FINE))
			logger.info("Looking for the resource bundle   : " + bundleName + " defined in plugin " + adapterPluginConfig.getAdapterName());
		CloudAdapterResourceBundleBase defaultResourceBundle = 
				(CloudAdapterResourceBundleBase)ResourceBundle.getBundle("oracle.cloud.adapter.CloudAdapterResourceBundle");

		// The returned bundle is normally a fresh instance for this call. Its parent is the
		// adapter bundle when one was found, so adapter keys resolve through it before the default
		// cloud bundle is tried.
		ListResourceBundle resourceBundle = getCloudResourceBundle(bundleName, adapterPluginConfig.getAdapterName());
		
		adapterPluginConfig.setDisplayName(getNLSToken(adapterPluginConfig.getDisplayName(),resourceBundle, defaultResourceBundle));
		adapterPluginConfig.setDescription(getNLSToken(adapterPluginConfig.getDescription(),resourceBundle, defaultResourceBundle));
		adapterPluginConfig.setCustomSecurityPolicyDescription(getNLSToken(adapterPluginConfig.getCustomSecurityPolicyDescription(),resourceBundle, defaultResourceBundle));
		
		List<PropertyDefinition> definitions = adapterPluginConfig.getPropertyDefinitions();
		if (definitions != null) {
			for(PropertyDefinition propertyDefinition : definitions){
				propertyDefinition.setDisplayName(getNLSToken(propertyDefinition.getDisplayName(),resourceBundle, defaultResourceBundle));
				propertyDefinition.setPropertyDescription(getNLSToken(propertyDefinition.getPropertyDescription(),resourceBundle, defaultResourceBundle));
				propertyDefinition.setShortDescription(getNLSToken(propertyDefinition.getShortDescription(),resourceBundle,defaultResourceBundle));
				if(PropertyType.CHOICE.equals(propertyDefinition.getPropertyType())){
					List<Key> keys = propertyDefinition.getKeys();
					for(Key key : keys){
						key.setDisplayName(getNLSToken(key.getDisplayName(),resourceBundle,defaultResourceBundle));
					}
				}
			}
		}		
		
		translateVendorInfo(adapterPluginConfig.getVendorInfo(), resourceBundle,defaultResourceBundle);		
		translateFeatureInfo(adapterPluginConfig.getFeatureInfoList(), resourceBundle, defaultResourceBundle);
	}
	
	/**
	 * Performs the same translation as the AdapterPluginConfig overload, driven by the application
	 * type's name. Connection property definitions come from getConnectionInfoOrig.
	 */
	public static void convertNLSTokens(ApplicationType appType, Locale locale) {

		if (!CloudAdapterRegistry.isRegistered(appType.getName().toLowerCase())) {
			return;
		}

		Logger logger = getLogger(ConnectivityServiceContextHolder.getContext());

		String bundleName = appType.getName().toLowerCase() + locale.toString();
		if (logger.isLoggable(Level.FINE))
			logger.info("Looking for the resource bundle   : " + bundleName + " defined in plugin " + appType.getName());
		CloudAdapterResourceBundleBase defaultResourceBundle = 
				(CloudAdapterResourceBundleBase)ResourceBundle.getBundle("oracle.cloud.adapter.CloudAdapterResourceBundle");

		ListResourceBundle resourceBundle = getCloudResourceBundle(bundleName, appType.getName());

		appType.setDisplayName(getNLSToken(appType.getDisplayName(),resourceBundle, defaultResourceBundle));
		appType.setDescription(getNLSToken(appType.getDescription(),resourceBundle, defaultResourceBundle));
		appType.setCustomSecurityPolicyDescription(getNLSToken(appType.getCustomSecurityPolicyDescription(),resourceBundle, defaultResourceBundle));


		List<PropertyDefinition> definitions = appType.getConnectionInfoOrig();
		if (definitions != null) {
			for(PropertyDefinition propertyDefinition : definitions){
				propertyDefinition.setDisplayName(getNLSToken(propertyDefinition.getDisplayName(),resourceBundle, defaultResourceBundle));
				propertyDefinition.setPropertyDescription(getNLSToken(propertyDefinition.getPropertyDescription(),resourceBundle, defaultResourceBundle));
				propertyDefinition.setShortDescription(getNLSToken(propertyDefinition.getShortDescription(),resourceBundle,defaultResourceBundle));
				if(PropertyType.CHOICE.equals(propertyDefinition.getPropertyType())){
					List<Key> keys = propertyDefinition.getKeys();
					for(Key key : keys){
						key.setDisplayName(getNLSToken(key.getDisplayName(),resourceBundle,defaultResourceBundle));
					}
				}
			}
		}


		translateVendorInfo(appType.getVendorInfo(), resourceBundle,defaultResourceBundle);		
		translateFeatureInfo(appType.getFeatureInfoList(), resourceBundle, defaultResourceBundle);
	}

	/**
	 * Null feature lists, null property lists and null properties are skipped. Each property's
	 * name and description are translated in place.
	 */
	public static void translateFeatureInfo(List<FeatureInfo> featureInfoList, ListResourceBundle bundle, ResourceBundle defaultResourceBundle){
		if(featureInfoList != null){
			for(FeatureInfo featureInfo : featureInfoList){
				List<FeatureInfoProperty> featureInfoPropertyList = featureInfo.getFeatureInfoProperties();
				if(featureInfoPropertyList != null){
					for(FeatureInfoProperty featureInfoProperty : featureInfoPropertyList){
						if(featureInfoProperty != null){
							featureInfoProperty.setFeatureInfoPropertyName(getNLSToken(featureInfoProperty.getFeatureInfoPropertyName(), bundle, defaultResourceBundle));
							featureInfoProperty.setFeatureInfoPropertyDescription(getNLSToken(featureInfoProperty.getFeatureInfoPropertyDescription(), bundle, defaultResourceBundle));
						}
					}
				}//end: if(featureInfoPropertyList != null){
			}// end: for(FeatureInfo featureInfo : featureInfoList){
		}//end: if(featureInfoList != null)
	}

	/**
	 * Translates with the given bundle only, so a token missing there stays unchanged.
	 */
	public static void translateVendorInfo(VendorInfo vInfo, ListResourceBundle bundle) {
		translateVendorInfo(vInfo , bundle, null);
	}
	
	public static void translateVendorInfo(VendorInfo vInfo, ListResourceBundle bundle, ResourceBundle defaultResourceBundle) {
		if(vInfo != null){
			vInfo.setName(getNLSToken(vInfo.getName(),bundle,defaultResourceBundle));
			vInfo.setDescription(getNLSToken(vInfo.getDescription(),bundle,defaultResourceBundle));
			vInfo.setReleaseNotes(getNLSToken(vInfo.getReleaseNotes(),bundle, defaultResourceBundle));
			String docUrl = getNLSToken(vInfo.getDocumentationURL(),bundle,defaultResourceBundle);
			// The documentation URL is overwritten only with a non-null, non-empty result. Because
			// non-token text comes back unchanged, a plain URL is set to itself.
			if(docUrl != null && !docUrl.equals("")){vInfo.setDocumentationURL(docUrl);}
		}
	}
	
	
	
	public static Locale getLocale() {
		return getLocale(ConnectivityServiceContextHolder.getContext());
	}
	
	public static Locale getLocale(ConnectivityServiceContext serviceContext) {
		return (serviceContext != null && serviceContext.getCurrentLocale() != null)?serviceContext.getCurrentLocale():Locale.getDefault();
	}
	
	/**
	 * Falls back to a logger named after this class when there is no context or the context has no
	 * logger, so callers always receive a logger.
	 */
	private static Logger getLogger(ConnectivityServiceContext serviceContext) {
		Logger logger = null;
		if (serviceContext != null)
			logger = serviceContext.getLogger();
		if (logger == null)
			logger = Logger.getLogger(NLSUtil.class.getName());
		return logger;
	}

	public static String getLabel(AdapterPluginContext context,
			String fieldName) {
		// Resolves the label through the plugin's registered config, found by plugin ID.
		return getLabel(context.getPluginID(), fieldName);
	}

	/**
	 * Any failure, including a missing config, is logged as a warning and yields null. Without a
	 * thread context, a new ConnectivityServiceContext is used.
	 */
	public static String getLabel(String pluginID, String fieldName){
		ConnectivityServiceContext serviceContext = getServiceContext();
		try{
		final ConnectivityServiceFactory factory = new ConnectivityServiceFactory(getServiceContext());
		final AdapterRegistrationService service = factory.getAdapterRegistrationService();
		final AdapterPluginConfig adapterPluginConfig = service.findAdapterPluginConfig(pluginID);
		return getLabel(adapterPluginConfig, fieldName);
		}
		catch(Exception e) {
			serviceContext.getLogger().log(Level.WARNING, "Field Name " + fieldName + " not defined for " + pluginID);
		}
		return null;
	}
	
	/**
	 * The first definition whose name matches ignoring case wins; null when none matches. The
	 * config's resource bundle name plus the locale is the cache key here, and no default bundle
	 * is passed.
	 */
	public static String getLabel(AdapterPluginConfig adapterPluginConfig, String fieldName){
		// Names are compared ignoring case. The config's property definition list is iterated
		// directly, so it has to be non-null here.
		for(PropertyDefinition propertyDefinition : adapterPluginConfig.getPropertyDefinitions()){
			if(propertyDefinition.getPropertyName().equalsIgnoreCase(fieldName)) {
				// The label is the definition's display name with its NLS token resolved. Text
				// that is not a token is returned as is.
				return getNLSToken(propertyDefinition.getDisplayName(), 
						NLSUtil.getCloudResourceBundle(adapterPluginConfig.getResourceBundle() + getLocale(),adapterPluginConfig.getAdapterName()));
			}
		}
		return null;
	}
	/**
	 * Returns a new ConnectivityServiceContext when the holder has none. This method does not
	 * store that new context anywhere.
	 */
	private static ConnectivityServiceContext getServiceContext() {
		ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
		if (serviceContext == null)
			serviceContext = new ConnectivityServiceContext();
		return serviceContext;
	}
	

}

/*
 * Static helpers that connect adapter connections to a CCS REST API. The REST calls made here get
 * their Authorization header from an OAuth access token kept in an auth context. That context is
 * found through a CSF key for one hidden application instance, and the same instance's
 * "connectionUrl" property is the base API endpoint; account and app-instance URLs come from
 * swapping the last path segment of that endpoint. saveCCSConfig must run first: it builds that
 * hidden instance from a JSON config and stores it only after a ping succeeds. Other methods list
 * app definitions per catalog, fetch icons, create, update and delete accounts and app instances,
 * and swap credentials for placeholders or restore them from CCS accounts.
 */
package oracle.cloud.connectivity.ccs.util;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import oracle.cloud.adapter.common.security.oauth.AuthUtil;
import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.InstanceStatus;
import oracle.cloud.connectivity.IntegrationRole;
import oracle.cloud.connectivity.NVPair;
import oracle.cloud.connectivity.SecurityPolicy;
import oracle.cloud.connectivity.ccs.CCSConfig;
import oracle.cloud.connectivity.ccs.account.BasicAuthAccount;
import oracle.cloud.connectivity.ccs.account.CreateBasicAuthAccountRequest;
import oracle.cloud.connectivity.ccs.account.CreateOAuthAccountRequest;
import oracle.cloud.connectivity.ccs.account.OAuthAccount;
import oracle.cloud.connectivity.ccs.connector.Connectors;
import oracle.cloud.connectivity.ccs.connector.Item;
import oracle.cloud.connectivity.ccs.impl.CCSOAuth2;
import oracle.cloud.connectivity.ccs.json.CCSLink;
import oracle.cloud.connectivity.ccs.json.account.AccountResponse;
import oracle.cloud.connectivity.ccs.ocdl.Icons;
import oracle.cloud.connectivity.ccs.ocdl.OCDLs;
import oracle.cloud.connectivity.persistence.PersistenceException;
import oracle.cloud.connectivity.services.AdapterRegistrationService;
import oracle.cloud.connectivity.services.ApplicationInstancesService;
import oracle.cloud.connectivity.services.ConnectivityServiceException;
import oracle.cloud.connectivity.services.ConnectivityServiceFactory;
import oracle.cloud.connectivity.services.DiscoveryService;
import oracle.cloud.security.oauth.client.AccessToken;
import oracle.cloud.security.oauth.client.OAuthSecurityHandler;
import oracle.cloud.security.oauth.client.OAuthSecurityProvider;
import oracle.cloud.security.oauth.client.context.AuthContext;
import oracle.cloud.security.oauth.client.context.AuthContextManager;
import oracle.cloud.security.oauth.client.util.OAuthUtil;
import oracle.cloud.security.oauth.connectors.OAuthHandlerServletExtended;
import oracle.ldap.util.Base64;
import oracle.tip.tools.ide.adapters.cloud.api.connection.CloudConnection;
import oracle.tip.tools.ide.adapters.cloud.api.connection.PingStatus;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginConfig;
import oracle.tip.tools.ide.adapters.cloud.impl.util.rest.RESTHelper;

public class CCSUtils {
	/**
	 * Link relation that getOAuthRedirectURL looks for among the account response links; the href
	 * of the first matching link is the URL it returns.
	 */
	public static final String AUTHORIZE_URL = "authorize-url";
	public static final String FEATURE_CCS_INTEGRATION = "oic.ics.console.adapter.ccs.integration";
	/**
	 * Path segments that getCCSEntityEndpointURL puts in place of the last segment of the API
	 * endpoint; APPINSTANCES and ACCOUNTS are the ones used in this class.
	 */
	public static final String APPINSTANCES = "appinstances";
	public static final String ACCOUNTS = "accounts";
	public static final String ACTIONS = "actions";
	/**
	 * Fixed type, display name and revision that configureCCSAdapterAppInstance writes into the
	 * hidden instance.
	 */
	private static final String APP_TYPE = "rest";
	private static final String CCS_DISPLAY_NAME = "CCS_CONNECTION";
	private static final String INSTANCE_VERSION = "01.00.0000";
	//placeholder value written in place of credentials kept in CCS
	private static final Object GET_VALUE_FROM_CCS = "";
	//default icons
	public static final String DEFAULT_ICON_32 = "/images/default/GenericCloud_32.png";
	public static final String DEFAULT_ICON_46 = "/images/default/GenericCloud_46.png";
	public static final String DEFAULT_ICON_72 = "/images/default/GenericCloud_72.png";
	public static final String DEFAULT_ICON_92 = "/images/default/GenericCloud_92.png";
	
    /**
     * Not final: getConnectivityServiceFactory and createHiddenSystemAdapterApplicationInstance
     * replace it with a new context's logger when no context is bound to the thread, and that
     * change affects every later log call in this class.
     */
    private static Logger serviceLogger = Logger.getLogger("oracle.soa.adapter.cloud");
	/**
	 * Filled once by the static block and public and mutable; isAdapterBlackListed matches a type
	 * against both its keys and its values.
	 */
	public static Properties ccsAdapterBlackList = new Properties();
	/**
	 * Only the keys are read, by getAppDefinitions(), which treats each one as a catalog name;
	 * values are ignored.
	 */
	private static Properties ssiAppCatalogs = new Properties();
	/**
	 * Order matters: getAppDefinitionIcon maps index 0, 1 and 2 to the 32, 46 and 92 icon slots,
	 * so adding or reordering sizes needs a matching change there.
	 */
	private static String [] iconSizes = {"32", "46", "92"};
	
	static{
		// Both loaders log failures and don't rethrow them, so the class still loads with empty
		// Properties if either resource is missing or unreadable.
		loadAdapterBlackList();
		loadSsiAppCatalogs();
	}
	
	/**
	 * Tries the thread context class loader first and falls back to this class's own resource
	 * lookup. If the resource is absent, getResourceAsStream gives null and Properties.load(null)
	 * throws NullPointerException, which is what leads to the fallback.
	 */
	protected static void loadAdapterBlackList(){
        try {
			loadAdapterBlacklistProps(Thread.currentThread().getContextClassLoader());
		} catch (Exception e) {
			serviceLogger.log(Level.SEVERE, e.getMessage(), e);
			try {
				loadAdapterBlacklistProps(null);
			} catch (Exception e1) {
				serviceLogger.log(Level.SEVERE, e.getMessage(), e1);
			}
		}
	}
	
	private static void loadAdapterBlacklistProps(ClassLoader cloader)
			throws IOException {
		// The two paths differ only by the leading slash, because Class.getResourceAsStream needs
		// it for an absolute name and ClassLoader.getResourceAsStream takes names without one.
		try (InputStream is = (cloader == null) ? (CCSUtils.class
				.getResourceAsStream("/oracle/cloud/connectivity/ccs/adapters-blacklist.properties"))
				: (cloader
						.getResourceAsStream("oracle/cloud/connectivity/ccs/adapters-blacklist.properties"))) {
			ccsAdapterBlackList.load(is);
		}
	}
	
	protected static void loadSsiAppCatalogs(){
		// Same two-step lookup as the blacklist loader, first through the context class loader
		// without a leading slash, then through the class with one.
		try(InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("oracle/cloud/connectivity/ccs/ssiAppCatalogNames.properties")){
			ssiAppCatalogs.load(is);
		} catch (Exception e) {
			serviceLogger.log(Level.SEVERE, e.getMessage(), e);
			try {
				ssiAppCatalogs.load(CCSUtils.class
						.getResourceAsStream("/oracle/cloud/connectivity/ccs/ssiAppCatalogNames.properties"));
			} catch (Exception e1) {
				serviceLogger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Makes a GET to the appinstances endpoint filtered by the appDefinitionId query parameter and
	 * maps the JSON to Connectors, returning only the first item.
	 */
	public static Item getAppInstance(String appDefinitionId, String catalog) throws ConnectivityServiceException{
		InputStream input = null;
		String targetURI = getCCSEntityEndpointURL(APPINSTANCES)+"?appDefinitionId="+appDefinitionId;
		serviceLogger.log(Level.FINEST, "target appinstance URL is "+targetURI);
		try{
			MultivaluedMap<String, String> params = new MultivaluedHashMap<String, String>();
			params.add("catalog", catalog);
			Map<String, String> headerMap = getAuthHeaders();
			headerMap.put("Content-Type", MediaType.APPLICATION_JSON);
			
			input = RESTHelper.invokeGetRequest(targetURI, headerMap, null, MediaType.APPLICATION_JSON_TYPE);

			ObjectMapper mapper = new ObjectMapper();

			// Parse the input
			Connectors connectors = mapper.readValue(input, Connectors.class);
			Item connector;
			// A null response, null items or an empty list all give null; when several app
			// instances match, only the first one in the server's order is returned.
			if (connectors != null && connectors.getItems() != null	&& connectors.getItems().size() > 0) {
				connector = connectors.getItems().get(0); // single item only.
			} else {
				// no connector in the list
				return null;
			}
			
			return connector;
		} catch (JsonParseException e) {
			throw new ConnectivityServiceException(e);
		} catch (JsonMappingException e) {
			throw new ConnectivityServiceException(e);
		} catch (IOException e) {
			throw new ConnectivityServiceException(e);
		}finally {
			// Close errors are ignored so that they can't replace the result or the exception
			// already on its way out.
			if (input != null) {
				try {
					input.close();
				} catch (IOException io) {
					;
				}
			}
		}

	}
	
	public static String getCCSEntityEndpointURL(String ccsEntity) throws ConnectivityServiceException{
		String url = getCCSApiEndpointURL();
		url = url.substring(0, url.lastIndexOf("/")+1);
		url = url.concat(ccsEntity);
		return url;
	}
	
	/**
	 * Fetches app definitions for every catalog name in ssiAppCatalogs and merges them into one
	 * list. The result is never null and is empty when there are no catalogs; a failure for any
	 * one catalog aborts the whole call.
	 */
	public static  OCDLs getAppDefinitions() throws ConnectivityServiceException{
		OCDLs ocdls = new OCDLs();
		List<oracle.cloud.connectivity.ccs.ocdl.Item> list = new ArrayList<oracle.cloud.connectivity.ccs.ocdl.Item>();
		ocdls.setItems(list);
		Set<Object> keys = ssiAppCatalogs.keySet();
		for(Object key: keys){
			try {
				// URLEncoder uses form encoding, where a space becomes "+", so the replace turns
				// "My Catalog" into "My%20Catalog".
				key = URLEncoder.encode((String)key, "UTF-8").replace("+", "%20");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				throw new ConnectivityServiceException(e);
			}
			OCDLs catalogDefinitions = getAppDefinitions((String)key);
			// Catalogs that come back with null or empty items add nothing.
			if(catalogDefinitions.getItems() != null && catalogDefinitions.getItems().size() > 0){
				ocdls.getItems().addAll(catalogDefinitions.getItems());
			}
		}
		return ocdls;
	}
	
    //icons shouldn't be a serious problem. 
	public static void getAppDefinitionIcon(oracle.cloud.connectivity.ccs.ocdl.Item item){
		for(int i=0; i < iconSizes.length; i++){
			InputStream input = null;

			MultivaluedMap<String, String> params = new MultivaluedHashMap<String, String>();
			params.add("width", iconSizes[i]);
			try{
				Map<String, String> headerMap = getAuthHeaders();
				headerMap.put("Content-Type", MediaType.APPLICATION_JSON);

				input = RESTHelper.invokeGetRequest(getCCSApiEndpointURL()+"/"+item.getId()+"/icon", headerMap, params, MediaType.APPLICATION_JSON_TYPE);

				// Parse json data
				ObjectMapper mapper = new ObjectMapper();

				// Parse the input
				JsonNode node = mapper.readTree(input);
				// If the response has no "icon" field, the slot is still set, to null, which
				// replaces any earlier value.
				String iconUri = null;
				if(item.getIcons() == null){
					item.setIcons(new Icons());
				}
				if(node != null){
					if(node.get("icon") != null){
						iconUri = node.get("icon").textValue();
					}
					// Index 0 is width 32 and index 1 is width 46; every other index goes to the
					// 92 slot.
					if(i == 0){
						item.getIcons().setX32(iconUri);
					}else if(i == 1){
						item.getIcons().setX46(iconUri);
					}else{
						item.getIcons().setX92(iconUri);
					}
				}
			} catch (Exception e) {
			}finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException io) {
						;
					}
				}
			}	

		}

	}

	/**
	 * Makes one GET to the base API endpoint for a single catalog, asking for at most 1000
	 * definitions and only the listed fields, and maps the JSON to OCDLs. No further pages are
	 * requested.
	 */
	public static  OCDLs getAppDefinitions(String catalogName) throws ConnectivityServiceException{
		InputStream input = null;

		MultivaluedMap<String, String> params = new MultivaluedHashMap<String, String>();
		params.add("limit", "1000");
		params.add("fields", "id,type,version,categories,baseURL,catalog,title,description,state");
		params.add("catalog", catalogName);
		try{
			Map<String, String> headerMap = getAuthHeaders();
			headerMap.put("Content-Type", MediaType.APPLICATION_JSON);

			input = RESTHelper.invokeGetRequest(getCCSApiEndpointURL(), headerMap, params, MediaType.APPLICATION_JSON_TYPE);

			// Parse json data
			ObjectMapper mapper = new ObjectMapper();

			// Parse the input
			return mapper.readValue(input, OCDLs.class);
		} catch (JsonParseException e) {
			throw new ConnectivityServiceException(e);
		} catch (JsonMappingException e) {
			throw new ConnectivityServiceException(e);
		} catch (IOException e) {
			throw new ConnectivityServiceException(e);
		}finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException io) {
					;
				}
			}
		}
	}
	
	
	/**
	 * Each call goes back to the persistence store and nothing is cached. The CSF key must exist
	 * or a ConnectivityServiceException asks for registration to be redone. The value of the first
	 * "connectionUrl" property of the hidden instance is returned, or null if the instance or the
	 * property is missing.
	 */
	public static String getCCSApiEndpointURL() throws ConnectivityServiceException{
	    try{
			String lookupId = OAuthHandlerServletExtended.getCSFKey("ZXCL-CCS_INCONN-9876_ZXCV");
			if(lookupId == null){
				throw new ConnectivityServiceException("Couldn't get hold of CCS Application Instance. Please contact Administrator to redo CCS Registration");
			}
			ApplicationInstancesService appInstanceService = getApplicationInstanceService();
			
			ApplicationInstance appInstance = appInstanceService.findApplicationInstanceByInstanceCode("ZXCL-CCS_INCONN-9876_ZXCV");
			if(appInstance != null){
		    	List<NVPair> props = appInstance.getConnectionProperty();
		    	if(props != null && props.size() > 0){
					for(NVPair pair : props){
						if(pair.getName().equals("connectionUrl")){
							serviceLogger.log(Level.FINE, "API endpoint url is - "+pair.getStringValue());
							return pair.getStringValue();
						}
					}
				}
			}
			return null;
		}catch(ConnectivityServiceException e1){
			throw e1;
		}catch (Exception e) {
		    throw new ConnectivityServiceException(e);
		}
	}
	
	//utils for Access token impl
    private static ConnectivityServiceFactory getConnectivityServiceFactory() {
        // Uses the context bound to the current thread, or a new one when none is bound; in that
        // case serviceLogger is switched to the new context's logger.
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();

        if (serviceContext == null) {
            serviceContext = new ConnectivityServiceContext();
            serviceLogger = serviceContext.getLogger();
        }

        return new ConnectivityServiceFactory(serviceContext);
    }

    private static ApplicationInstancesService getApplicationInstanceService() throws ConnectivityServiceException {
        return getConnectivityServiceFactory().getApplicationInstanceService();
    }
    
	/**
	 * Gets a fresh map holding only an Authorization header of the form "<trimmed token type>
	 * <token>", for example "Bearer abc". Callers add Content-Type to this same map. Each call may
	 * refresh the token through getCCSAccessToken.
	 */
	public static Map<String, String> getAuthHeaders() throws ConnectivityServiceException{
		Map<String, String> headerMap = new HashMap<String, String>();
		AccessToken accessToken = getCCSAccessToken();		
		
		String tokenHeader = accessToken.getTokenType().trim()+" "+accessToken.getAccessToken();
		headerMap.put("Authorization", tokenHeader);
		
		return headerMap;
	}
	
	/**
	 * Returns the CCS access token, refreshing it when it is no longer valid.
	 * @return
	 * @throws ConnectivityServiceException
	 */
	public static AccessToken getCCSAccessToken() throws ConnectivityServiceException{
	    try{
			// Same registration check as getCCSApiEndpointURL; the returned key is what the auth
			// context is looked up by.
			String lookupId = OAuthHandlerServletExtended.getCSFKey("ZXCL-CCS_INCONN-9876_ZXCV");
			if(lookupId == null){
				throw new ConnectivityServiceException("Couldn't get hold of CCS Application Instance. Please contact Administrator to redo CCS Registration");
			}
			//1. get the oauth 2.0 context
	    	AuthContextManager contextManager = AuthContextManager.getDefaultAuthContextManager();
			// A null context makes toJson throw NullPointerException, which the final catch wraps
			// in ConnectivityServiceException.
			AuthContext authContext = contextManager.lookupAuthContext(lookupId);
			serviceLogger.log(Level.FINE, "-- Auth Context --");
			serviceLogger.log(Level.FINE, authContext.toJson());
			serviceLogger.log(Level.FINE, "Auth context is available. Trying to retrieve Access token from auth context.");
			//2. get access token
			AccessToken accessToken = authContext.getAuthFlow().getAccessToken();

			if(accessToken == null){
				serviceLogger.log(Level.SEVERE, "NULL Access token - Couldn't get access token under CCS Application Instance. Please contact Administrator to redo CCS Registration");
				throw new ConnectivityServiceException("NULL Access token - Couldn't get access token under CCS Application Instance. Please contact Administrator to redo CCS Registration");
			}
			//3. check access token validity
			if(accessToken.isValid()){
				return accessToken;
			}
			//4. refresh access token
			  serviceLogger.log(Level.FINE, "Access token ["+AuthUtil.mask(accessToken.getAccessToken())+"] is not valid. Refreshing the access token...");
			
			// The handler has to be given the provider from the same auth context before
			// refreshAccessToken is called.
			OAuthSecurityProvider provider = OAuthUtil.getSecurityProvider(authContext);
			OAuthSecurityHandler oAuthSecurityHandler = OAuthUtil.getSecurityHandler(authContext);					
			oAuthSecurityHandler.setSecurityProvider (provider);
			accessToken = oAuthSecurityHandler.refreshAccessToken(true, accessToken);				
			// A null refreshed token is an error; a still-invalid one is returned to the caller as
			// is. Neither is stored in the context manager.
			if(accessToken == null || (accessToken != null && ! accessToken.isValid() ) ){
				serviceLogger.log(Level.SEVERE, "Valid access token is not available. Please contact Administrator to redo CCS Registration");
				if(accessToken == null){
					throw new ConnectivityServiceException("Valid access token is not available. Please contact Administrator to redo CCS Registration");
				}
				return accessToken;
			}
			//5. update access token
			contextManager.update(accessToken);

			return accessToken;
		}catch(ConnectivityServiceException e1){
			throw e1;
		}catch (Exception e) {
		    throw new ConnectivityServiceException(e);
		}
	}
	
	//1st leg in three-legged oAuth flow use single endpoint by CCS
	public static String getOAuthRedirectURL(SecurityPolicy policy, final String appDefinitionId, final String appInstanceCode, final Properties credentials, final Properties connProps) throws ConnectivityServiceException{
		try{
			serviceLogger.log(Level.FINEST, "--- app definition id --- "+appDefinitionId);
			final String appDef = CCSUtils.getAdapterName(appDefinitionId);
			serviceLogger.log(Level.FINEST, "--- oic app instance id --- "+appInstanceCode);
			serviceLogger.log(Level.FINEST, "--- security policy --- "+policy.getID());
			CCSOAuth2 ccsoAuth2 = new CCSOAuth2();
			if(policy.equals(SecurityPolicy.OAUTH2)){
				ccsoAuth2.createOrUpdateAppInstance(appDef, appInstanceCode, credentials, connProps);
			}else{
				ccsoAuth2.getAppInstance(appDef, appInstanceCode, credentials, connProps);
			}
			AccountResponse accountResponse = ccsoAuth2.getAccount(appInstanceCode, credentials, connProps);
			List<CCSLink> links = accountResponse.getLinks();		
			for(CCSLink link:links){
				if(link.getRel().equals(AUTHORIZE_URL)){
					String href = link.getHref();
					serviceLogger.log(Level.FINEST, "-- authorize url -- "+href);
					return href;
				}
			}
			return null;
		}catch(PersistenceException e){
			throw new ConnectivityServiceException(e);
		}
	}
	
	/**
	 * Create OAuth Account in CCS space
	 * @param appInstanceId
	 * @param appInstanceCode
	 * @return
	 * @throws ConnectivityServiceException
	 * @throws JsonGenerationException 
	 * @throws JsonMappingException 
	 * @throws IOException
	 */
	public static OAuthAccount createOAuthAccount(String appInstanceId, String appInstanceCode) throws ConnectivityServiceException, JsonGenerationException, JsonMappingException, IOException{
		serviceLogger.log(Level.FINEST, "-- app instance id -- "+appInstanceId);
		// The account is linked to the given app instance id and named after the OIC instance
		// code.
		CreateOAuthAccountRequest request = new CreateOAuthAccountRequest();
    	request.setAppInstanceId(appInstanceId);
    	request.setName(appInstanceCode);
    		
    	ObjectMapper mapper = new ObjectMapper();
    	// Headers are built before the POST, so a missing or failed token stops the call before
    	// any request is sent.
    	Map<String, String> headerMap = getAuthHeaders();
    	headerMap.put("Content-Type", MediaType.APPLICATION_JSON);
    	
		InputStream input = null;		
		input = RESTHelper.invokePostRequest(getCCSEntityEndpointURL(ACCOUNTS), mapper.writeValueAsBytes(request), headerMap, null, MediaType.APPLICATION_JSON_TYPE);
		
		return mapper.readValue(input,OAuthAccount.class);
	}
	
	/**
	 * Looks up the registered plugin config by id and returns its adapter name; a null config
	 * gives NullPointerException. Unlike getConnectivityServiceFactory, a missing context here
	 * leaves serviceLogger as it is.
	 */
	public static String getAdapterName(String pluginId) throws ConnectivityServiceException, PersistenceException{
    	ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();

        if (serviceContext == null) {
            serviceContext = new ConnectivityServiceContext();
        }

        ConnectivityServiceFactory factory = new ConnectivityServiceFactory(serviceContext);
        AdapterRegistrationService service = factory.getAdapterRegistrationService();
        AdapterPluginConfig adapterPluginConfig = service.findAdapterPluginConfig(pluginId);
		return adapterPluginConfig.getAdapterName();
	}
	
	/**
	 * Create Basic Auth Account in CCS space
	 * @param request
	 * @return
	 * @throws ConnectivityServiceException
	 * @throws JsonGenerationException
	 * @throws JsonMappingException
	 * @throws IOException
	 */
	public static BasicAuthAccount createBasicAuthAccount(CreateBasicAuthAccountRequest request) throws JsonGenerationException, JsonMappingException, ConnectivityServiceException, IOException{
    		
    	// The request is serialized as given and POSTed to the accounts endpoint; the JSON
    	// response is mapped to BasicAuthAccount.
    	ObjectMapper mapper = new ObjectMapper();
    	Map<String, String> headerMap = getAuthHeaders();
    	headerMap.put("Content-Type", MediaType.APPLICATION_JSON);
    	
		InputStream input = null;		
		input = RESTHelper.invokePostRequest(getCCSEntityEndpointURL(ACCOUNTS), mapper.writeValueAsBytes(request), headerMap, null, MediaType.APPLICATION_JSON_TYPE);
		
		return mapper.readValue(input,BasicAuthAccount.class);
	}
	
	/****
	 * Update basic auth info on CCS side
	 * @param request
	 * @param accountId
	 * @return
	 * @throws JsonParseException
	 * @throws JsonMappingException
	 * @throws IOException
	 * @throws ConnectivityServiceException
	 */
	public static BasicAuthAccount updateBasicAuthAccount(CreateBasicAuthAccountRequest request, String accountId) throws JsonParseException, JsonMappingException, IOException, ConnectivityServiceException{
    	// PUT to accounts/<accountId>, with the id appended as given and the full request body
    	// sent.
    	ObjectMapper mapper = new ObjectMapper();
    	Map<String, String> headerMap = getAuthHeaders();
    	headerMap.put("Content-Type", MediaType.APPLICATION_JSON);

		InputStream input = null;		
		input = RESTHelper.invokePutRequest(getCCSEntityEndpointURL(ACCOUNTS)+"/"+accountId, mapper.writeValueAsBytes(request), headerMap, null, MediaType.APPLICATION_JSON_TYPE);
		
		return mapper.readValue(input,BasicAuthAccount.class);
	}
	
	/**
	 * Deletes the CCS app instance (for OAuth2) and the CCS account
	 * associated with the given application instance.
	 * @param ai
	 * @throws ConnectivityServiceException
	 */
	public static void deleteAssociatedCCSEntities(ApplicationInstance ai) throws ConnectivityServiceException {		
		// Works in two passes. For OAUTH2 only, the first appInstanceId property is handled: it is
		// deleted if its value is non-null, and the search stops either way. Then the first
		// account-id property with a non-null value is deleted; ones with null values are skipped
		// and the search goes on. If the app instance delete throws, the account is not deleted.
		SecurityPolicy sp = ai.getSecurityPolicy();
		if(sp.equals(SecurityPolicy.OAUTH2)){
			for (NVPair nvPair : ai.getConnectionProperty()) {
                if ("appInstanceId".equals(nvPair.getName())) {
                	String appInstanceId = nvPair.getStringValue();
                    if(appInstanceId != null){
                    	serviceLogger.log(Level.FINEST, "deleting app instance ... "+appInstanceId);
                    	deleteAppInstance(appInstanceId);
                    }
                    break;
                }
            }
		}
		for (NVPair nvPair : ai.getConnectionProperty()) {
            if (!"account-id".equals(nvPair.getName())) {
            	continue;
            }
            String accountId = nvPair.getStringValue();
            if(accountId != null){
            	serviceLogger.log(Level.FINEST, "deleting account ... "+accountId);
            	deleteAccount(accountId);
            	break;
            }
        }
		
	}
	
	/**
	 * Sends a DELETE to accounts/<accountId>. A failure is rethrown as a new exception whose
	 * message names the account and includes the original message.
	 */
	public static void deleteAccount(String accountId) throws ConnectivityServiceException {
		//delete
		try{
			String targetURI = getCCSEntityEndpointURL(ACCOUNTS)+"/"+accountId;
			serviceLogger.log(Level.FINEST, "target account delete URL is "+targetURI);
			Map<String, String> headerMap = getAuthHeaders();
			headerMap.put("Content-Type", MediaType.APPLICATION_JSON);
			
			RESTHelper.invokeDeleteRequest(targetURI, headerMap, MediaType.APPLICATION_JSON_TYPE);
		}catch(ConnectivityServiceException e){
			throw new ConnectivityServiceException("Error deleting the account instance: "+accountId+" - recevied HTTP Response Code:  Reason: "+e.getMessage());
		}
	}

	/**
	 * Checks with a GET before the DELETE. Only an error whose code equals the string "404" ends
	 * the method early; any other GET failure is ignored and the DELETE is still attempted.
	 */
	private static void deleteAppInstance(String appInstanceId) throws ConnectivityServiceException {
		//skip the delete if the app instance no longer exists
		try{
			String targetURI = getCCSEntityEndpointURL(APPINSTANCES)+"/"+appInstanceId;
			serviceLogger.log(Level.FINEST, "target appinstance URL is "+targetURI);
			Map<String, String> headerMap = getAuthHeaders();
			headerMap.put("Content-Type", MediaType.APPLICATION_JSON);
			try{
				RESTHelper.invokeGetRequest(targetURI, headerMap, null, MediaType.APPLICATION_JSON_TYPE);
			}catch(ConnectivityServiceException e){
				if(e.getErrorDetail() != null){
					if(e.getErrorDetail().getErrorCode().equals(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND))){
						return;
					}
				}
			}
			RESTHelper.invokeDeleteRequest(targetURI, headerMap, MediaType.APPLICATION_JSON_TYPE);
		}catch(ConnectivityServiceException e){
			throw new ConnectivityServiceException("Error deleting the application instance: "+appInstanceId+" - recevied HTTP Response Code:  Reason: "+e.getMessage());
		}
	}
	
	
	/**
	 * Order matters: the config is parsed into an instance, the instance is pinged, and it is
	 * stored only if the ping reports success. When no ping could be made or it gave no status,
	 * the method returns without saving; a failed ping throws.
	 */
	public static void saveCCSConfig(byte[] content) throws ConnectivityServiceException, JsonParseException, JsonMappingException, IOException, PersistenceException  {
		//unmarshall ccsdata
		ApplicationInstance appInstance = CCSUtils.getCCSApplicationInstance(content);
		//test app instance
		boolean testSuccess = CCSUtils.testCCSApplicationInstance(appInstance);
		//create hidden app instance
		if(testSuccess){
			CCSUtils.createHiddenSystemAdapterApplicationInstance(appInstance);
		}
		

	}
	/**
	 * Looks for an existing instance with the same instance code. If one exists, only its
	 * connection properties are replaced and its other fields keep their stored values; otherwise
	 * the new instance is created whole.
	 */
	private static void createHiddenSystemAdapterApplicationInstance(ApplicationInstance applicationInstance) throws ConnectivityServiceException, PersistenceException {
		ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext == null) {
            serviceContext = new ConnectivityServiceContext();
            serviceLogger = serviceContext.getLogger();
        }

		ApplicationInstancesService appInstanceService = getApplicationInstanceService();
		
		ApplicationInstance existingAppInstance = appInstanceService.findApplicationInstanceByInstanceCode(applicationInstance.getInstanceCode());
		if(existingAppInstance != null){
			existingAppInstance.setConnectionProperty(applicationInstance.getConnectionProperty());
			CCSUtils.getApplicationInstanceService().updateApplicationInstance(existingAppInstance);
		}else{
			CCSUtils.getApplicationInstanceService().createApplicationInstance(applicationInstance);
		}

	}
	
	/**
	 * Returns true only for a non-null status that reports success, and throws with the status
	 * cause when it reports failure. A null instance, no discovery service, no connection or a
	 * null status all give false without an exception.
	 */
	private static boolean testCCSApplicationInstance(ApplicationInstance appInstance) throws ConnectivityServiceException {
		boolean testSuccess = false;
		CloudConnection connection = null;

        if (appInstance != null) {
        	DiscoveryService discoveryService = getConnectivityServiceFactory().getDiscoveryService(appInstance);

            if (discoveryService != null) {
                connection = discoveryService.getConnection();
            }
        }

        if (connection != null) {
			PingStatus status = null;
			serviceLogger.log(Level.INFO, "Before connection.ping ...");
			// Before the ping, the connection properties are given the instance code and have WSDL
			// validation turned off.
			connection.getConnectionProperties().put("INSTANCE_ID", appInstance.getInstanceCode());
			connection.getConnectionProperties().put("enableWSDLValidation", false);
			status = connection.ping();
			serviceLogger.log(Level.INFO, "After connection.ping ...");
			if(status != null){
				if(!status.isSuccess()){
					throw new ConnectivityServiceException(status.getCause());
				}else{
					testSuccess = true;
				}
			}
		}
		return testSuccess;
	}

	private static ApplicationInstance getCCSApplicationInstance(byte[] content) throws JsonParseException, JsonMappingException, IOException{
		ObjectMapper mapper = new ObjectMapper();
		// Both request strings carry a Basic header made from the Base64 of
		// "clientId:clientSecret". The access token request uses the password grant with
		// URL-encoded username and password, and takes its scope from the config or, if none is
		// set, from getScope. The refresh request keeps ${refresh_token} in the string as literal
		// text.
		CCSConfig config = mapper.readValue(content, CCSConfig.class);
		String apiEndpoint = config.getApiEndpoint();
		String authEndpoint = config.getAuthEndpoint();
		String clientId = config.getClientId();
		String username = config.getUserName();
		String password = config.getPassword();
		String clientSecret = config.getClientSecret();
		String scope = config.getScope();
		//build the access token and refresh token requests
	    	String accessTokenRequest = "-X POST \'"+authEndpoint+"\' -H \'authorization: Basic "+Base64.encode(clientId+":"+clientSecret)+"\' -H \'Content-Type: application/x-www-form-urlencoded; charset=utf-8\' -d \'grant_type=password&"+(scope == null ? getScope(apiEndpoint) : "scope="+scope)+"&username="+URLEncoder.encode(username, "UTF-8")+"&password="+URLEncoder.encode(password, "UTF-8")+"\'";
	    	String refreshTokenRequest = "-X POST \'"+ authEndpoint +"\' -H \'authorization: Basic "+Base64.encode(clientId+":"+clientSecret)+"\' -H \'Content-Type: application/x-www-form-urlencoded; charset=utf-8\' -d \'refresh_token=${refresh_token}&grant_type=refresh_token\'";
	    	return configureCCSAdapterAppInstance(apiEndpoint, accessTokenRequest, refreshTokenRequest);
	}	
	
	/**
	 * Builds the hidden, already configured instance under the fixed instance code that
	 * getCCSApiEndpointURL and getCCSAccessToken look up later. The endpoint and the two token
	 * request strings become connection properties, and the $-prefixed token properties and
	 * accessTokenUsage are added as placeholders.
	 */
	private static ApplicationInstance configureCCSAdapterAppInstance(String apiEndpoint, String accessTokenRequest, String refreshTokenRequest){
		ApplicationInstance appInstance = new ApplicationInstance();
		appInstance.setApplicationTypeRef(APP_TYPE);
		appInstance.setInstanceCode("ZXCL-CCS_INCONN-9876_ZXCV");
		appInstance.setDisplayName(CCS_DISPLAY_NAME);
		appInstance.setRevision(INSTANCE_VERSION);
		appInstance.setSecurityPolicy(SecurityPolicy.CUSTOM_TWO_LEGGED);
		// Scale 0 with FLOOR keeps the value as the whole number 100.
		appInstance.setPercentageComplete(new BigDecimal(100).setScale(0, RoundingMode.FLOOR));
		appInstance.setIntegrationRole(IntegrationRole.SOURCE_AND_TARGET);
		appInstance.setAttachments(new HashSet<>());
		appInstance.setStatus(InstanceStatus.CONFIGURED);
		appInstance.setHidden(true);

		List<NVPair> connProps = new ArrayList<NVPair>();
		//connection props
        NVPair nvPair1 = new NVPair("integration_role", IntegrationRole.SOURCE_AND_TARGET.toString());
        NVPair nvPair2 = new NVPair("connectionUrl",apiEndpoint);
        NVPair nvPair3 = new NVPair("accessTokenRequest",accessTokenRequest);
        NVPair nvPair4 = new NVPair("refreshTokenRequest",refreshTokenRequest);
		NVPair nvPair5 = new NVPair("$access_token","");
		NVPair nvPair6 = new NVPair("$refresh_token","");
		NVPair nvPair7 = new NVPair("$expiry","");
		NVPair nvPair8 = new NVPair("$token_type","");
		NVPair nvPair9 = new NVPair("accessTokenUsage","");
        
        connProps.add(nvPair1);
        connProps.add(nvPair2);
        connProps.add(nvPair3);
        connProps.add(nvPair4);
        connProps.add(nvPair5);
        connProps.add(nvPair6);
        connProps.add(nvPair7);
        connProps.add(nvPair8);
        connProps.add(nvPair9);
		appInstance.setConnectionProperty(connProps);		
		return appInstance;
	}
	
	private static String getScope(String apiEndpoint){
		String baseUrl = (apiEndpoint.split("//")[0])+"//"+(apiEndpoint.split("/")[2]);
		//prefix each scope with the scheme and authority of the api endpoint
		return "scope="+baseUrl+"/urn:opc:ssi:public:read "+baseUrl+"/urn:opc:ssi:instance:read "+baseUrl+"/urn:opc:ssi:user:me "+baseUrl+"/urn:opc:ssi:instance:apps:all "+baseUrl+"/urn:opc:ssi:connectivity:app:all "+baseUrl+"/urn:opc:ssi:connectivity:app:read "+baseUrl+"/urn:opc:ssi:connectivity:app:write "+baseUrl+"/urn:opc:ssi:connectivity:action:invoke offline_access";
	}
	
	
	/**
	 * True as soon as any property is named cccConnectionType, whatever its value; a null property
	 * list throws NullPointerException.
	 */
	public static boolean isCCSAppInstance(ApplicationInstance instance){
		for (NVPair nvPair : instance.getConnectionProperty()) {
            if ("cccConnectionType".equals(nvPair.getName())) {
            	return true;
            }
        }
		return false;
	}
	
	/**
	 * Leaves credentials alone for the three OAuth policies listed. For any other policy, each
	 * entry except account-id is overwritten in place with GET_VALUE_FROM_CCS; setValue on an
	 * entry during iteration is allowed and doesn't change the key set.
	 */
	public static void updateDummyCredentials(ApplicationInstance instance, Properties credentials){
		//replace the credentials, except the account id, with a dummy value
		SecurityPolicy policy = instance.getSecurityPolicy();
		if(policy.equals(SecurityPolicy.OAUTH2) || policy.equals(SecurityPolicy.OAUTH2_CCS_ROP) || policy.equals(SecurityPolicy.OAUTH2_CCS_ROP_PRECONFIGURED)){
			//no dummy value to be set here
    		return;
    	}else{
    		for(Map.Entry<Object, Object> e: credentials.entrySet()){
    			if(!e.getKey().equals("account-id")){
    				e.setValue(GET_VALUE_FROM_CCS);
    			}
    		}
		}
	}

	/**
	 * Does nothing without an account-id. For OAUTH2 and the preconfigured client policy it
	 * returns at once. For CCS_BASIC_AUTH it fetches the account and sets username and password,
	 * and for CCS_API_KEY it sets apiKeyValue. Any other policy is left untouched.
	 */
	public static void restoreCredentials(ApplicationInstance instance, Properties properties) throws ConnectivityServiceException{
		String accountId = (String) properties.get("account-id");
		if(accountId != null){
			SecurityPolicy policy = instance.getSecurityPolicy();
			if(policy.equals(SecurityPolicy.OAUTH2) || policy.equals(SecurityPolicy.OAUTH2_PRECONFIGURED_CLINET_ID_SECRET)){
				return;
			}
			//basic auth or API key
			if(policy.equals(SecurityPolicy.CCS_BASIC_AUTH)){
				//fetch account related credentials
				// GOES TO CCS
				try{
					Map<String, String> headerMap = getAuthHeaders();
					headerMap.put("Content-Type", MediaType.APPLICATION_JSON);

		    		InputStream input = null;
					input = RESTHelper.invokeGetRequest(getCCSEntityEndpointURL(ACCOUNTS)+"/"+accountId, headerMap, null, MediaType.APPLICATION_JSON_TYPE);
					
					// Parse json data
					ObjectMapper mapper = new ObjectMapper();

					// Parse the input
					BasicAuthAccount account = mapper.readValue(input, BasicAuthAccount.class);
					 
					properties.setProperty("username", account.getAuth().getUsername());
					properties.setProperty("password", account.getAuth().getPassword());
				} catch (JsonParseException e) {
					throw new ConnectivityServiceException(e);
				} catch (JsonMappingException e) {
					throw new ConnectivityServiceException(e);
				} catch (IOException e) {
					throw new ConnectivityServiceException(e);
				}catch (ConnectivityServiceException e) {
					// A 404 means the account no longer exists in CCS, so the placeholders are
					// left in place; a null error detail or any other code is rethrown.
					if(e.getErrorDetail() == null || !e.getErrorDetail().getErrorCode().equals(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND))){
						throw e;
					}
				}
			} else if(policy.equals(SecurityPolicy.CCS_API_KEY)){
				//fetch account related credentials
				// GOES TO CCS
				//an account already deleted in CCS is ignored
				try{
					AccountResponse account = CCSAccountUtils.getAccount(accountId);
					LinkedHashMap auth = (LinkedHashMap) account.getAuth();
					// Each key overwrites apiKeyValue, so the last entry in the map's order wins:
					// {"k1":"a","k2":"b"} leaves "b".
					for(Object key: auth.keySet()){
						properties.setProperty("apiKeyValue",auth.get(key).toString());
					}
				}catch (ConnectivityServiceException e) {
					if(e.getErrorDetail() == null || !e.getErrorDetail().getErrorCode().equals(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND))){
						throw e;
					}
				}
			}

		}
	
	}
	
	/**
	 * Same lookup as getAdapterName, but returns the plugin's catalog; a null config gives
	 * NullPointerException.
	 */
	public static String getAdapterCatalogName(String pluginId) throws ConnectivityServiceException{
    	ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();

        if (serviceContext == null) {
            serviceContext = new ConnectivityServiceContext();
        }

        ConnectivityServiceFactory factory = new ConnectivityServiceFactory(serviceContext);
        AdapterRegistrationService service = factory.getAdapterRegistrationService();
        AdapterPluginConfig adapterPluginConfig = service.findAdapterPluginConfig(pluginId);
		return adapterPluginConfig.getCatalog();
	}

	/**
	 * Checks keys and values, so an entry "a=b" blacklists both "a" and "b".
	 */
	public static boolean isAdapterBlackListed(String type){
		return ccsAdapterBlackList.containsKey(type) || ccsAdapterBlackList.containsValue(type);
	}
	
}

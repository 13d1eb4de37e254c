/*
 * Builds AuthContext objects that hold the settings of one OAuth flow, from an HTTP request, a
 * property map or a template plus properties. It stores and loads them through a StorageProvider.
 * Each create path loads the client secret into the property map, sets a lookup key and then calls
 * populateAuthContext, which picks a flow type from the SecurityPolicy value and copies the
 * matching keys into it. The manager remembers the context it last created, looked up, persisted
 * or was given, and update(AccessToken) writes the token into that context, so one of those calls
 * must come first.
 */
package oracle.cloud.security.oauth.client.context;

import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import oracle.cloud.connectivity.services.ServiceUtils;
import oracle.cloud.security.oauth.client.AccessToken;
import oracle.cloud.security.oauth.client.AuthToken;
import oracle.cloud.security.oauth.client.context.AuthContext.AdvancedThreeLegged;
import oracle.cloud.security.oauth.client.context.AuthContext.AdvancedTwoLegged;
import oracle.cloud.security.oauth.client.context.AuthContext.AuthFlow;
import oracle.cloud.security.oauth.client.context.AuthContext.BasicAuthorization;
import oracle.cloud.security.oauth.client.context.AuthContext.BasicClientCredentials;
import oracle.cloud.security.oauth.client.context.AuthContext.BasicROPC;
import oracle.cloud.security.oauth.client.context.AuthContext.ExtensibleAuthFlow;
import oracle.cloud.security.oauth.client.context.provider.CsfStorageProvider;
import oracle.cloud.security.oauth.client.context.provider.StorageProvider;
import oracle.cloud.security.oauth.client.template.OAuthTemplateMarshaller;
import oracle.cloud.security.oauth.client.template.binding.AuthTemplate;
import oracle.cloud.security.oauth.client.util.OAuthUtil;

public class AuthContextManager {
	
	/**
	 * Never null once a constructor has run, because a null argument is replaced with a
	 * CsfStorageProvider.
	 */
	private StorageProvider storageProvider;
	/**
	 * The context that update(AccessToken) changes and stores. It is replaced on every create,
	 * lookup and persist call.
	 */
	private AuthContext currentContext;
	
	/**
	 * Passes null so the constructor falls back to the CsfStorageProvider default.
	 */
	public static AuthContextManager getDefaultAuthContextManager(){
		return new AuthContextManager(null);
	}
	
	/**
	 * Same CSF default storage as the no-argument factory, with the given context preset as
	 * current so update can be called without creating or looking one up first.
	 */
	public static AuthContextManager getDefaultAuthContextManager(AuthContext authContext){
		return new AuthContextManager(null, authContext);
	}
	
		
	public AuthContextManager(StorageProvider storageProvider){
		if (storageProvider == null){
			this.storageProvider = new CsfStorageProvider(); 
			OAuthUtil.log(Level.FINE, "Default to csf storage provider.");
		}else{
			this.storageProvider = storageProvider;

		}
	}
	
	/**
	 * Delegates first so the storage default is applied before the context is set.
	 */
	public AuthContextManager(StorageProvider storageProvider, AuthContext authContext){
		this(storageProvider);
		this.currentContext = authContext;
	}
	
	/**
	 * creates the authcontext based on httprequest
	 */

	public AuthContext createAuthContext(HttpServletRequest httpRequest){
		// The client secret is loaded into the property map before the flow is built, so the
		// oauth.client.secret value that the builders read is present.
		OAuthUtil.log(Level.FINE, "Creating a new AuthContext using the httpRequest.");
		AuthContext context = new AuthContext();
		Map<String, String> authProperties =  OAuthUtil.getAuthProperties(httpRequest);
		OAuthUtil.loadClientSecret(authProperties);
		String securityPolicy = authProperties.get("SecurityPolicy");
		String instanceId = authProperties.get("instance_id");				
			try{
				// A missing or null-like instance_id leaves the lookup key unset. Otherwise the
				// hashed id becomes the key under which the context is stored.
				if(!OAuthUtil.isNull(instanceId)){
					context.setLookupKey(ServiceUtils.hashKey(instanceId));
				}
			}catch(Exception e){
				// Any failure from hashing is rethrown as IllegalArgumentException with the
				// instance id and the cause's message, so callers get an unchecked exception.
				throw new IllegalArgumentException("Unable to has instance id " + instanceId +" -- " + e.getMessage());
			}

		// The session id is added to the map before the flow is built, so an extensible flow,
		// which keeps the whole map as user properties, also carries session_id. This needs
		// getSession to create or return a session, and it needs a map that can be changed.
		authProperties.put("session_id",httpRequest.getSession().getId());
		populateAuthContext(context,authProperties,securityPolicy);
		this.currentContext = context;
		return context;
	}
	
	/**
	 * True only for the exact, case-sensitive policy string shown. Any other value, null included,
	 * gives false.
	 */
	private boolean templateAware(String securityPolicy){
		if ("OAUTH_AUTHORIZATION_CODE_CREDENTIALS".equals(securityPolicy)){
			return true;
		}else{
			return false;
		}
	}
	
	
	/**
	 * creates the authcontext based on rest parameters
	 * @param basicProperties
	 * @param authTemplate
	 */
	
	public AuthContext createAuthContext(Map<String,String> basicProperties, AuthTemplate authTemplate) throws Exception{
		// The template is updated with basicProperties before it is marshalled, so the flat map
		// passed on reflects both sources.
		OAuthTemplateMarshaller templatesMarshaller = new OAuthTemplateMarshaller(authTemplate);
		templatesMarshaller.updateAuthTemplate(basicProperties);
		Map<String,String> authProperties = templatesMarshaller.marshall();
		return createAuthContext(authProperties);
	}

	/**
	 * creates the authcontext based on the auth properties map
	 */

	public AuthContext createAuthContext(Map<String,String> authProperties) throws Exception{
		
		OAuthUtil.log(Level.FINE, "Creating a new AuthContext using the auth properties map.");
		AuthContext context = new AuthContext();
	    String securityPolicy = authProperties.get("SecurityPolicy");
	    OAuthUtil.loadClientSecret(authProperties);
	    // Unlike the HTTP path, the lookup key comes from the csfkey property as given, with no
	    // hashing. If csfkey is absent the key stays null.
	    if (context.getLookupKey() == null){
	    	context.setLookupKey(authProperties.get("csfkey"));
	    }
			populateAuthContext(context,authProperties,securityPolicy);
		this.currentContext = context;
		return context;
		
	}
	
	private void populateAuthContextWithTemplate(AuthContext context,Map<String, String> authProperties, String securityPolicy, AuthTemplate template){
		// Case-insensitive match, so "authorization" and "AUTHORIZATION" both select the
		// three-legged settings. The instance id here is read from the upper-case INSTANCE_ID key.
		if ("Authorization".equalsIgnoreCase(securityPolicy)){
			AdvancedThreeLegged authFlow = new AdvancedThreeLegged();
			authFlow.setPluginId(authProperties.get("plugin_id"));
			authFlow.setInstanceId(authProperties.get("INSTANCE_ID"));
			authFlow.setAuthTokenRequestCurl(authProperties.get("authRequest"));
			authFlow.setAuthTokenRegex(authProperties.get("$auth_code"));
			authFlow.setAccessTokenRequestCurl(authProperties.get("accessTokenRequest"));
			authFlow.setAccessTokenRegex(authProperties.get("$access_token"));
			authFlow.setAccessTokenUsage(authProperties.get("accessTokenUsage"));
			authFlow.setRefreshTokenRegex(authProperties.get("$refresh_token"));
			authFlow.setExpiresInRegex(authProperties.get("$expiry"));
			authFlow.setTokenTypeRegex(authProperties.get("$token_type"));
			authFlow.setFlexRegex(authProperties.get("$flexRegex"));
			authFlow.setRefreshTokenRequestCurl(authProperties.get("refreshTokenRequest"));
		}
	}
	
	/**
	 * populates the authcontext object based on request parameters
	 */

	private void populateAuthContext(AuthContext context,Map<String, String> authProperties, String securityPolicy){
		// securityPolicy must not be null, because equals is called on it and a null would throw
		// NullPointerException. Matching is exact against the FlowType names, so a value that
		// differs only in case falls through to the extensible branch.
		if (securityPolicy.equals(AuthContext.FlowType.OAUTH_CLIENT_CREDENTIALS.toString())){
			context.setAuthFlow(getBasicClientCredentialsAuthContext(authProperties));
		}else if (securityPolicy.equals(AuthContext.FlowType.OAUTH_RESOURCE_OWNER_PASSWORD_CREDENTIALS.toString())){
			context.setAuthFlow(getBasicROPCAuthContext(authProperties));
		}else if (securityPolicy.equals(AuthContext.FlowType.BASIC_AUTHRIZATION.toString())){
			context.setAuthFlow(getBasicAuthorizationAuthContext(authProperties));
		}else if (securityPolicy.equals(AuthContext.FlowType.CUSTOM_TWO_LEGGED.toString())){
			context.setAuthFlow(getAdvancedTwoLeggedAuthContext(authProperties));
		}else if (securityPolicy.equals(AuthContext.FlowType.CUSTOM_THREE_LEGGED.toString())){
			context.setAuthFlow(getAdvancedThreeLeggedAuthContext(authProperties));
		}else{
			// Any policy that is not one of the five named flow types, including plugin-defined
			// ones, gets an extensible flow rather than an error.
			context.setAuthFlow(getExtensibleAuthFlow(authProperties));
		}
	}
	
	
	private AuthFlow getExtensibleAuthFlow(Map<String, String> authProperties){
		ExtensibleAuthFlow authFlow = new ExtensibleAuthFlow();
		authFlow.setPluginId(authProperties.get("plugin_id"));
		authFlow.setInstanceId(authProperties.get("instance_id"));
		// The whole property map is handed over, so every key, including the client secret and any
		// session_id, goes into the flow's user properties.
		authFlow.setUserProperties(authProperties);
		return authFlow;
	}
	
	/**
	 * looks up for the authcontext based on lookup key
	 * assumes that the context has been already persisted.
	 * @param lookUpKey
	 * @throws Exception
	 */
	
	public AuthContext lookupAuthContext(String lookUpKey) throws Exception{
		// A missing entry sets currentContext to null, so a later update(AccessToken) would fail
		// until a context is created, looked up or persisted again.
		this.currentContext = storageProvider.retrieve(lookUpKey);
		if (this.currentContext != null){
			// The lookup key is set again on the loaded context so that a later store writes back
			// under the same key that was used to find it.
			this.currentContext.setLookupKey(lookUpKey);
		}
		return this.currentContext;
	}
	
	
	/**
	 * persist's given authcontext
	 * @param context
	 * @throws Exception
	 */
	
	public final AuthContextManager persist(AuthContext context) throws Exception{
		// The context becomes current before storing, so it stays current even if store throws.
		this.currentContext = context;
		storageProvider.store(context);
		return this;
	}
	
	public final AuthContextManager update(AuthToken authToken) throws Exception{
		
		return this;
	}
	
	public final AuthContextManager update(AccessToken accessToken) throws Exception{
		// Needs a current context whose auth flow is not null, or a NullPointerException follows.
		// The whole context is stored again, not only the token.
		this.currentContext.getAuthFlow().setAccessToken(accessToken);
		storageProvider.store(this.currentContext);
		return this;		
	}
	
	/**
	 * populates basic client credentials context
	 */

	private AuthFlow getBasicClientCredentialsAuthContext(Map<String, String> authProperties) throws IllegalArgumentException{
		BasicClientCredentials context = new BasicClientCredentials();
		context.setPluginId(authProperties.get("plugin_id"));
		context.setInstanceId(authProperties.get("instance_id"));
		// Keys missing from the map leave the matching setting null. No value is checked here.
		context.setClientID(authProperties.get("oauth.client.id"));
		context.setClientSecret(authProperties.get("oauth.client.secret"));
		context.setScope(authProperties.get("oauth.scope"));
		context.setAuthRequestMediaType(authProperties.get("oauth.request.content.type"));
		context.setAccessTokenUri(authProperties.get("oauth.access.token.uri"));
		// Only a non-null, non-empty value is used. For example, a clientAuthentication of "" or
		// no key at all gives the default client_credentials_as_header.
		if (authProperties.containsKey("clientAuthentication") && authProperties.get("clientAuthentication") != null && authProperties.get("clientAuthentication").length() > 0){
			context.setClientAuthentication(authProperties.get("clientAuthentication"));
		}else{
			context.setClientAuthentication("client_credentials_as_header");
		}
		return context;
	}
	
	
	/**
	 * populates ROPC context
	 */
	private AuthFlow getBasicROPCAuthContext(Map<String, String> authProperties) throws IllegalArgumentException{
		BasicROPC context = new BasicROPC();
		context.setPluginId(authProperties.get("plugin_id"));
		context.setInstanceId(authProperties.get("instance_id"));
		context.setClientID(authProperties.get("oauth.client.id"));
		context.setClientSecret(authProperties.get("oauth.client.secret"));
		context.setScope(authProperties.get("oauth.scope"));
		context.setAuthRequestMediaType(authProperties.get("oauth.request.content.type"));
		context.setAccessTokenUri(authProperties.get("oauth.access.token.uri"));
		// Same settings as client credentials, plus the resource owner's username and password,
		// with the same default for clientAuthentication.
		context.setUserName(authProperties.get("username"));
		context.setPassword(authProperties.get("password"));
		if (authProperties.containsKey("clientAuthentication") && authProperties.get("clientAuthentication") != null && authProperties.get("clientAuthentication").length() > 0){
			context.setClientAuthentication(authProperties.get("clientAuthentication"));
		}else{
			context.setClientAuthentication("client_credentials_as_header");
		}
		return context;
	}
	
	/**
	 * populates only authorization auth context
	 * @param authProperties
	 * @throws IllegalArgumentException
	 */
	
	
	private AuthFlow getBasicAuthorizationAuthContext(Map<String, String> authProperties) throws IllegalArgumentException{
		// Unlike the other basic flows, it sets no request media type and no clientAuthentication,
		// and it adds the authorization URI used to send the user to the provider.
		BasicAuthorization context = new BasicAuthorization();
		context.setPluginId(authProperties.get("plugin_id"));
		context.setInstanceId(authProperties.get("instance_id"));
		context.setClientID(authProperties.get("oauth.client.id"));
		context.setClientSecret(authProperties.get("oauth.client.secret"));
		context.setScope(authProperties.get("oauth.scope"));
		context.setAccessTokenUri(authProperties.get("oauth.access.token.uri"));
		context.setAuthorizationUri(authProperties.get("authorizationUri"));
		return context;
	}
	
	/**
	 * populates advanced two-legged oauth context
	 * @param authProperties
	 */
	private AuthFlow getAdvancedTwoLeggedAuthContext(Map<String, String> authProperties) throws IllegalArgumentException{
		// Custom two-legged flows are described by request templates and regexes, not by fixed
		// client fields. The $-prefixed keys hold the patterns that pull the access token, refresh
		// token, expiry, token type and extra values out of responses.
		AdvancedTwoLegged context = new AdvancedTwoLegged();
		context.setPluginId(authProperties.get("plugin_id"));
		context.setInstanceId(authProperties.get("instance_id"));
		context.setAccessTokenRequestCurl(authProperties.get("accessTokenRequest"));
		context.setAccessTokenRegex(authProperties.get("$access_token"));
		context.setAccessTokenUsage(authProperties.get("accessTokenUsage"));
		context.setRefreshTokenRegex(authProperties.get("$refresh_token"));
		context.setExpiresInRegex(authProperties.get("$expiry"));
		context.setTokenTypeRegex(authProperties.get("$token_type"));
		context.setFlexRegex(authProperties.get("$flexRegex"));
		context.setRefreshTokenRequestCurl(authProperties.get("refreshTokenRequest"));
		return context;
	}
	
	/**
	 * populates advanced three-legged oauth context
	 * @param authProperties
	 * @throws IllegalArgumentException
	 */
	private AuthFlow getAdvancedThreeLeggedAuthContext(Map<String, String> authProperties) throws IllegalArgumentException{
		// Same fields as the two-legged builder, plus the authorization request and the $auth_code
		// regex used to get the code that is then exchanged for an access token.
		AdvancedThreeLegged context = new AdvancedThreeLegged();
		context.setPluginId(authProperties.get("plugin_id"));
		context.setInstanceId(authProperties.get("instance_id"));
		context.setAuthTokenRequestCurl(authProperties.get("authRequest"));
		context.setAuthTokenRegex(authProperties.get("$auth_code"));
		context.setAccessTokenRequestCurl(authProperties.get("accessTokenRequest"));
		context.setAccessTokenRegex(authProperties.get("$access_token"));
		context.setAccessTokenUsage(authProperties.get("accessTokenUsage"));
		context.setRefreshTokenRegex(authProperties.get("$refresh_token"));
		context.setExpiresInRegex(authProperties.get("$expiry"));
		context.setTokenTypeRegex(authProperties.get("$token_type"));
		context.setFlexRegex(authProperties.get("$flexRegex"));
		context.setRefreshTokenRequestCurl(authProperties.get("refreshTokenRequest"));
		return context;
	}
}

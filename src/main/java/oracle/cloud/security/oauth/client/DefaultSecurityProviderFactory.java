/*
 * Builds an OAuthSecurityProvider for an AuthContext by checking the concrete type of its auth
 * flow and calling one of four private builders. The two basic flows put their token requests
 * together field by field. Each is a POST to the access token URI with a body from getData. The
 * client ID and secret go either in that body or in an HTTP Basic Authorization header, chosen by
 * whether client authentication equals "client_credentials_in_body". The two advanced flows let
 * the request builders parse the whole context, then attach regex fetch rules. Each builder gets a
 * new BuilderFactory and turns any failure into an IllegalArgumentException.
 */
package oracle.cloud.security.oauth.client;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObjectBuilder;

import oracle.cloud.security.oauth.client.context.AuthContext;
import oracle.cloud.security.oauth.client.util.OAuthUtil;

/**
 * This is the default implementation of 
 * OAuthSecurityProviderFactory and user can provide custom implementation
 */
public class DefaultSecurityProviderFactory implements OAuthSecurityProviderFactory {

    /**
     * {@link OAuthSecurityProvider} instance provider based on the provided <i>AuthContext</i>
     * @param context
     * @return {@link OAuthSecurityProvider} instance based on the provided <i>AuthContext</i>
     */
	@Override
	public OAuthSecurityProvider getSecurityProvider(AuthContext context) {
		
		// The checks run in this order and the first match wins. A flow of none of these four
		// types falls through to the null return at the end.
		if (context.getAuthFlow() instanceof AuthContext.BasicClientCredentials) {
			return getBasicClientCredentialsSecurityProvider(context);
		}
		
		if (context.getAuthFlow() instanceof AuthContext.BasicROPC) {
			return getBasicROPCSecurityProvider(context);
		}
		
		if (context.getAuthFlow() instanceof AuthContext.AdvancedThreeLegged) {
			return getAdvanced3LeggedSecurityProvider(context);
		}
		
		if (context.getAuthFlow() instanceof AuthContext.AdvancedTwoLegged) {
			return getAdvanced2LeggedSecurityProvider(context);
		}			
		
		return null;
	}

	@Override
	public List<Error> validateAuthContext(AuthContext context) {
		
		return null;
		
	}
	
	/*
	 * Get OAuthSecurityProvider with BasicClientCredentials Flow
	 */
	private OAuthSecurityProvider getBasicClientCredentialsSecurityProvider(AuthContext context) throws
		 IllegalArgumentException{
		
		OAuthSecurityProvider securityProvider = null;
		
		try{

			OAuthSecurityManager.BuilderFactory builderFactory = OAuthSecurityManager.BuilderFactory.newInstance();
			AccessToken.RequestBuilder accessTokenRequestBuilder = builderFactory.getAccessTokenRequestBuilder();
			// The cast cannot fail here, because getSecurityProvider only calls this method after
			// its instanceof check on BasicClientCredentials.
			AuthContext.BasicClientCredentials authFlow = (AuthContext.BasicClientCredentials)context.getAuthFlow(); 
			AccessTokenRequest accessTokenRequest = null;
			

			// The body is built once and shared by both branches. getData adds client_id and
			// client_secret only under the same "client_credentials_in_body" test used below, so
			// the credentials appear once: in the body or in the header.
			String body = getData(authFlow, false);
			// The null check comes first, so a null client authentication takes the Authorization
			// header branch. So does any other value, including the same text in different case,
			// since equals is case-sensitive.
			if(authFlow.getClientAuthentication() != null && authFlow.getClientAuthentication().equals("client_credentials_in_body")){
			accessTokenRequest = accessTokenRequestBuilder.addMethod(MethodType.POST)
																.addTokenUri(authFlow.getAccessTokenUri())
																.addMediaType(authFlow.getAuthRequestMediaType())
																.addBody(body)
																.addHeader("Content-type", authFlow.getAuthRequestMediaType())
																.addHeader("Accept", "application/json")
																.build();
			
			
			}else {
			// In this branch the body holds only grant_type and an optional scope. The client ID
			// and secret travel in the Authorization header built by
			// OAuthUtil.getHttpBasicAuthenticationHeader.
			accessTokenRequest = accessTokenRequestBuilder.addMethod(MethodType.POST)
					.addTokenUri(authFlow.getAccessTokenUri())
					.addMediaType(authFlow.getAuthRequestMediaType())
					.addBody(body)
					.addHeader("Authorization", 
								OAuthUtil.getHttpBasicAuthenticationHeader(
													authFlow.getClientID(), authFlow.getClientSecret()))
					.addHeader("Content-type", authFlow.getAuthRequestMediaType())
					.addHeader("Accept", "application/json")
					.build();
			}
			
			// Build Fetch Rules for AccessTokenRequest
			accessTokenRequest.addFetchRules()
							.addAccessTokenRegex(authFlow.getAccessTokenRegex())
							.addExpiryRegex(authFlow.getExpiresInRegex())
							.addTokenTypeRegex(authFlow.getTokenTypeRegex());
			
			
			// The provider builder is chosen by the flow's plugin ID and instance ID.
			SecurityProviderBuilder securityProviderBuilder = builderFactory
																	.getSecurityProviderBuilder(authFlow.getPluginId(), 
																								authFlow.getInstanceId());
			
			// The basic client credentials grant gets only an access token request. No refresh
			// request is attached, unlike the password and advanced flows.
			securityProvider = securityProviderBuilder.addGrantType(GrantType.CLIENT_CREDENTIALS)
													.addAccessTokenRequest(accessTokenRequest)
													.build();
			
		}catch(Exception e){
			// An IllegalArgumentException is rethrown as is, so it is not wrapped twice. Any other
			// exception, including the checked ones getData may throw, is wrapped. Callers
			// therefore only ever see an unchecked IllegalArgumentException.
			if(e instanceof IllegalArgumentException){
				throw (IllegalArgumentException)e;
			}
			throw new IllegalArgumentException(e);
		}
		
		return securityProvider;
	}

	/*
	 * Get OAuthSecurityProvider with BasicROPC Flow
	 */
	private OAuthSecurityProvider getBasicROPCSecurityProvider(AuthContext context) throws
			IllegalArgumentException {

		OAuthSecurityProvider securityProvider = null;

		try{
		
			OAuthSecurityManager.BuilderFactory builderFactory = OAuthSecurityManager.BuilderFactory.newInstance();
			AccessToken.RequestBuilder accessTokenRequestBuilder = builderFactory.getAccessTokenRequestBuilder();
			AuthContext.BasicROPC authFlow = (AuthContext.BasicROPC)context.getAuthFlow(); 
			AccessTokenRequest accessTokenRequest = null;
			
			// With isRefresh false the body carries grant_type=password plus the user name and
			// password, for example grant_type=password&username=a%40b&password=p%26q in form
			// encoding.
			String body = getData(authFlow,false);
			if(authFlow.getClientAuthentication() != null && authFlow.getClientAuthentication().equals("client_credentials_in_body")){
			accessTokenRequest = accessTokenRequestBuilder.addMethod(MethodType.POST)
																.addTokenUri(authFlow.getAccessTokenUri())
																.addMediaType(authFlow.getAuthRequestMediaType())
																.addBody(body)
																.addHeader("Content-type", authFlow.getAuthRequestMediaType())
																.addHeader("Accept", "application/json")
																.build();
			
			
			}else {
			accessTokenRequest = accessTokenRequestBuilder.addMethod(MethodType.POST)
					.addTokenUri(authFlow.getAccessTokenUri())
					.addMediaType(authFlow.getAuthRequestMediaType())
					.addBody(body)
					.addHeader("Content-type", authFlow.getAuthRequestMediaType())
					.addHeader("Authorization", OAuthUtil.getHttpBasicAuthenticationHeader
							(authFlow.getClientID(), authFlow.getClientSecret()))
					.addHeader("Accept", "application/json")
					.build();
			}
			
			// Build Fetch Rules for AccessTokenRequest
			accessTokenRequest.addFetchRules()
							.addAccessTokenRegex(authFlow.getAccessTokenRegex())
							.addExpiryRegex(authFlow.getExpiresInRegex())
							.addTokenTypeRegex(authFlow.getTokenTypeRegex())
							.addRefreshTokenRegex(authFlow.getRefreshTokenRegex());
			
			// The body is built again with isRefresh true, giving grant_type=refresh_token and the
			// literal ${refresh_token} placeholder. RefreshTokenRequest.injectAccessToken later
			// replaces that placeholder with the refresh token it is given.
			body = getData(authFlow,true);
			RefreshTokenRequestBuilder refreshRequestBuilder = builderFactory.getRefreshTokenRequestBuilder();
			RefreshTokenRequest refreshRequest=null;
			if(authFlow.getClientAuthentication() != null && authFlow.getClientAuthentication().equals("client_credentials_in_body")){
				// The refresh request posts to the same access token URI and uses the same
				// header-or-body choice for client credentials. Unlike the access token request,
				// neither refresh branch adds an Accept header.
				refreshRequest = refreshRequestBuilder.addMethod(MethodType.POST)
						.addTokenUri(authFlow.getAccessTokenUri())
						.addMediaType(authFlow.getAuthRequestMediaType())
						.addBody(body)
						.addHeader("Content-type", authFlow.getAuthRequestMediaType())
						.build();
			}else{
				refreshRequest = refreshRequestBuilder.addMethod(MethodType.POST)
						.addTokenUri(authFlow.getAccessTokenUri())
						.addMediaType(authFlow.getAuthRequestMediaType())
						.addBody(body)
						.addHeader("Content-type", authFlow.getAuthRequestMediaType())
						.addHeader("Authorization", OAuthUtil.getHttpBasicAuthenticationHeader
								(authFlow.getClientID(), authFlow.getClientSecret()))
						.build();
			
			}
			// RefreshTokenRequest.addFetchRules makes a new TokenFetchRules on every call, so all
			// four regexes must be set in this one chain. A second call would throw these away.
			refreshRequest.addFetchRules()
							.addAccessTokenRegex(authFlow.getAccessTokenRegex())
							.addExpiryRegex(authFlow.getExpiresInRegex())
							.addTokenTypeRegex(authFlow.getTokenTypeRegex())
							.addRefreshTokenRegex(authFlow.getRefreshTokenRegex());
			
			SecurityProviderBuilder securityProviderBuilder = builderFactory.
															getSecurityProviderBuilder(authFlow.getPluginId(), 
																						authFlow.getInstanceId());
			
			// The password grant carries both requests. The access request gets the first tokens,
			// and the refresh request is the one whose placeholder is filled in later.
			securityProvider = securityProviderBuilder.addGrantType(GrantType.PASSWORD)
													.addAccessTokenRequest(accessTokenRequest)
													.addRefreshTokenRequest(refreshRequest)
													.build();
		}catch(Exception e){
			if(e instanceof IllegalArgumentException){
				throw (IllegalArgumentException)e;
			}
			throw new IllegalArgumentException(e);
		}
		
		return securityProvider;
	}

	/*
	 * Builds the token request body, as JSON or as form data depending on the media type.
	 * For a refresh request the refresh token is left as the ${refresh_token} placeholder.
	 */
	private String getData(AuthContext.AbstractBasicTwoLegged authFlow, boolean isRefresh) throws Exception {
        // Only an exact "application/json" media type gives a JSON body. Any other value,
        // including null, gives key=value pairs joined with '&', the values URL-encoded.
        String mediaType = authFlow.getAuthRequestMediaType();
		if("application/json".equals(mediaType)) {
			// Passing null as the builder factory configuration asks javax.json for its default
			// settings. With JsonObjectBuilder.add(String, String), a null user name, password,
			// client ID or secret raises a NullPointerException, which the callers wrap in an
			// IllegalArgumentException.
			JsonObjectBuilder jsonBuilder = Json.createBuilderFactory(null).createObjectBuilder();

			if(authFlow instanceof AuthContext.BasicROPC) {
				AuthContext.BasicROPC ropcFlow = (AuthContext.BasicROPC) authFlow;
				if(isRefresh) {
					jsonBuilder.add("grant_type","refresh_token");
					// The placeholder is added as a literal value, here and in the form branch
					// below, where it is not URL-encoded. This keeps the text intact so the later
					// replacement can find it.
					jsonBuilder.add("refresh_token","${refresh_token}");
				}else {
					jsonBuilder.add("grant_type", "password")
							.add("username", ropcFlow.getUserName())
							.add("password", ropcFlow.getPassword());
				}
				if(ropcFlow.getClientAuthentication() != null && ropcFlow.getClientAuthentication().equals("client_credentials_in_body")){
				jsonBuilder.add("client_id", ropcFlow.getClientID())
							.add("client_secret", ropcFlow.getClientSecret());
				}

			}else if(authFlow instanceof AuthContext.BasicClientCredentials) {
				AuthContext.BasicClientCredentials ccFlow = (AuthContext.BasicClientCredentials) authFlow;
				
				jsonBuilder.add("grant_type", "client_credentials");
				
				if(ccFlow.getClientAuthentication() != null && ccFlow.getClientAuthentication().equals("client_credentials_in_body")){
				jsonBuilder.add("client_id", ccFlow.getClientID())
						.add("client_secret", ccFlow.getClientSecret());
				}
			}

			// Scope is added only when OAuthUtil.isNull does not report it as null.
			if(!OAuthUtil.isNull(authFlow.getScope())) {
				jsonBuilder.add("scope", authFlow.getScope());
			}

			return jsonBuilder.build().toString();
		}else {

			// Form example: a client credentials flow with credentials in the body, client ID
			// "app", secret "s/1" and scope "read write" gives
			// grant_type=client_credentials&client_id=app&client_secret=s%2F1&scope=read+write.
			// URLEncoder turns the space into '+'.
			StringBuilder sb = new StringBuilder();
			if(authFlow instanceof AuthContext.BasicROPC) {
				AuthContext.BasicROPC ropcFlow = (AuthContext.BasicROPC) authFlow;
				if(isRefresh) {
					sb.append("grant_type=").append("refresh_token").append("&");
					sb.append("refresh_token=").append("${refresh_token}");
				}else {
					sb.append("grant_type=").append("password").append("&")
							.append("username=").append(encode(ropcFlow.getUserName())).append("&")
							.append("password=").append(encode(ropcFlow.getPassword()));
				}
				if(ropcFlow.getClientAuthentication() != null && ropcFlow.getClientAuthentication().equals("client_credentials_in_body")){
				sb.append("&").append("client_id=").append(encode(ropcFlow.getClientID())).append("&")
				 .append("client_secret=").append(encode(ropcFlow.getClientSecret()));
				}
			}

			else if(authFlow instanceof AuthContext.BasicClientCredentials) {
				AuthContext.BasicClientCredentials ccFlow = (AuthContext.BasicClientCredentials) authFlow;

				sb.append("grant_type=").append("client_credentials");
				if(ccFlow.getClientAuthentication() != null && ccFlow.getClientAuthentication().equals("client_credentials_in_body")){
				sb.append("&").append("client_id=").append(encode(ccFlow.getClientID())).append("&")
				 .append("client_secret=").append(encode(ccFlow.getClientSecret()));
				}

			}

			if(!OAuthUtil.isNull(authFlow.getScope())) {
				// Every caller passes a BasicROPC or BasicClientCredentials flow, so a grant_type
				// pair has already been written and the leading '&' acts as a separator.
				sb.append("&").append("scope=").append(encode(authFlow.getScope()));
			}
			return sb.toString();
		}

	}

	/*
	 * A form value, URL-encoded in UTF-8 (a null value gives "null").
	 */
	private static String encode(String value) {
		// This Charset overload of URLEncoder.encode declares no checked exception. Its output is
		// form encoding, with spaces as '+'.
		return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
	}
	
	
	/**
	 * The three-legged flow gets its auth token, access token and refresh token requests from the
	 * builders' parse of the full context. This method then only adds fetch rules and the access
	 * token usage.
	 */
	private OAuthSecurityProvider getAdvanced3LeggedSecurityProvider(AuthContext context) 
																					  {
		OAuthSecurityProvider securityProvider = null;

		try{
			AuthContext.AdvancedThreeLegged authFlow = (AuthContext.AdvancedThreeLegged)context.getAuthFlow(); 
			
			OAuthSecurityManager.BuilderFactory builderFactory = OAuthSecurityManager.BuilderFactory.newInstance();
			AuthTokenRequestBuilder authTokenRequestBuilder = builderFactory.getAuthTokenRequestBuilder();
	
			// The auth token request extracts the authorization code with the auth token regex.
			// The flex regex is added to every request this method builds.
			AuthTokenRequest authTokenRequest = authTokenRequestBuilder.parse(context);
			authTokenRequest.addFetchRules().addAuthCodeRegex(authFlow.getAuthTokenRegex())
											.addFlexRegex(authFlow.getFlexRegex());
	
			AccessToken.RequestBuilder accessTokenRequestBuilder = builderFactory.getAccessTokenRequestBuilder();
			AccessTokenRequest accessTokenRequest = accessTokenRequestBuilder.parse(context);
			accessTokenRequest.addFetchRules()
							.addAccessTokenRegex(authFlow.getAccessTokenRegex())
							.addRefreshTokenRegex(authFlow.getRefreshTokenRegex())
							.addExpiryRegex(authFlow.getExpiresInRegex())
							.addTokenTypeRegex(authFlow.getTokenTypeRegex())
							.addFlexRegex(authFlow.getFlexRegex());
	
			// The access token usage is copied from the flow onto the request, and is set only on
			// the access token request.
			accessTokenRequest.setAccessTokenUsage(authFlow.getAccessTokenUsage());
			
			RefreshTokenRequestBuilder refreshTokenRequestBuilder = builderFactory.getRefreshTokenRequestBuilder();
			// parse may return null. Fetch rules are then skipped, and the null is passed as it is
			// to addRefreshTokenRequest below.
			RefreshTokenRequest refreshTokenRequest = refreshTokenRequestBuilder.parse(context);
			if (refreshTokenRequest != null) {
				refreshTokenRequest.addFetchRules()
						.addAccessTokenRegex(authFlow.getAccessTokenRegex())
						.addRefreshTokenRegex(authFlow.getRefreshTokenRegex())
						.addExpiryRegex(authFlow.getExpiresInRegex())
						.addTokenTypeRegex(authFlow.getTokenTypeRegex())
						.addFlexRegex(authFlow.getFlexRegex());
	
			}
	
			SecurityProviderBuilder securityProviderBuilder = builderFactory.getSecurityProviderBuilder(
																		authFlow.getPluginId(), 
																		authFlow.getInstanceId());
			
			// The three-legged flow is registered under the AUTHORIZATION grant with all three
			// requests.
			securityProvider = securityProviderBuilder.addGrantType(GrantType.AUTHORIZATION)
													.addAccessTokenRequest(accessTokenRequest)
													.addAuthTokenRequest(authTokenRequest)
													.addRefreshTokenRequest(refreshTokenRequest).build();
			
		}catch(Exception e){
			if(e instanceof IllegalArgumentException){
				throw (IllegalArgumentException)e;
			}
			throw new IllegalArgumentException(e);
		}
		return securityProvider;
	}
	
	/**
	 * Works like the three-legged builder but has no auth token request, because there is no user
	 * redirect step.
	 */
	private OAuthSecurityProvider getAdvanced2LeggedSecurityProvider(AuthContext context) 
																					  {
		OAuthSecurityProvider securityProvider = null;
		try{
			
			AuthContext.AdvancedTwoLegged authFlow = (AuthContext.AdvancedTwoLegged)context.getAuthFlow(); 
			
			OAuthSecurityManager.BuilderFactory builderFactory = OAuthSecurityManager.BuilderFactory.newInstance();
						
			AccessToken.RequestBuilder accessTokenRequestBuilder = builderFactory.getAccessTokenRequestBuilder();
			AccessTokenRequest accessTokenRequest = accessTokenRequestBuilder.parse(context);
			accessTokenRequest.addFetchRules()
							.addAccessTokenRegex(authFlow.getAccessTokenRegex())
							.addRefreshTokenRegex(authFlow.getRefreshTokenRegex())
							.addExpiryRegex(authFlow.getExpiresInRegex())
							.addTokenTypeRegex(authFlow.getTokenTypeRegex())
							.addFlexRegex(authFlow.getFlexRegex());
	
			accessTokenRequest.setAccessTokenUsage(authFlow.getAccessTokenUsage());
			
			
			RefreshTokenRequestBuilder refreshTokenRequestBuilder = builderFactory.getRefreshTokenRequestBuilder();
			RefreshTokenRequest refreshTokenRequest = refreshTokenRequestBuilder.parse(context);
			if (refreshTokenRequest != null) {
				refreshTokenRequest.addFetchRules()
						.addAccessTokenRegex(authFlow.getAccessTokenRegex())
						.addRefreshTokenRegex(authFlow.getRefreshTokenRegex())
						.addExpiryRegex(authFlow.getExpiresInRegex())
						.addTokenTypeRegex(authFlow.getTokenTypeRegex())
						.addFlexRegex(authFlow.getFlexRegex());
	
			}
	
			SecurityProviderBuilder securityProviderBuilder = builderFactory.getSecurityProviderBuilder(
																		authFlow.getPluginId(), 
																		authFlow.getInstanceId());
			// Unlike the basic client credentials builder, this CLIENT_CREDENTIALS provider also
			// carries the parsed refresh request, which may be null.
			securityProvider = securityProviderBuilder.addGrantType(GrantType.CLIENT_CREDENTIALS)
													.addAccessTokenRequest(accessTokenRequest)
													.addRefreshTokenRequest(refreshTokenRequest)
													.build();

		}catch(Exception e){
			if(e instanceof IllegalArgumentException){
				throw (IllegalArgumentException)e;
			}
			throw new IllegalArgumentException(e);
		}
		return securityProvider;
	}
}

/*
 * Runs a generic OAuth 2.0 exchange for one grant type taken from a security provider. Each
 * operation looks up the provider's GrantTypeDefinition for that grant type and uses its
 * auth-token, access-token or refresh-token request. initiateAuthFlow stores the context lookup
 * key in the HTTP session and redirects, and retrieveAuthToken builds an AuthToken from the
 * incoming request. requestAccessToken injects that token, or none for a two-legged flow, and
 * calls the token URI through the OAuth HTTP client, while refreshAccessToken updates an existing
 * token in place. setSecurityProvider must run before any of these, or the provider lookups fail
 * on null, and the Properties given to setProperties are passed to every client call.
 */
package oracle.cloud.security.oauth.client;

import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Response;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.adapter.common.security.oauth.AuthUtil;
import oracle.cloud.adapter.rest.client.AdapterRestHttpResponse;
import oracle.cloud.security.oauth.client.context.AuthContext;
import oracle.cloud.security.oauth.client.util.OAuthUtil;

/**
 * This class represents an OAuth Secutiy Handler for generic OAuth2.0 security
 * implementations.
 * 
 * 
 */
public class DefaultAuthSecurityHandler implements OAuthSecurityHandler {

    /**
     * The security provider that this handler is associated with
     */
    private OAuthSecurityProvider securityProvider;

    /**
     * The {@code GrantType} that this handler is associated with
     */
    private GrantType securityGrantType;

    /**
     * The JAX-RS OAuth client for making REST invocations for retrieving Access
     * Tokens.
     */
    private OAuthHttpClient oauthClient = new OAuthHttpClient();
    
    /**
     * Passed as-is to every oauthClient.invoke call; null until setProperties is called, and
     * refreshAccessToken briefly adds a flag to it.
     */
    private Properties properties ; 

    /**
     * returns {@link OAuthHttpClient}
     * 
     * @return
     */
    public OAuthHttpClient getOauthClient() {
        return oauthClient;
    }

    /**
     * sets {@link OAuthHttpClient}
     * 
     * @param oauthClient
     */
    public void setOauthClient(OAuthHttpClient oauthClient) {
        // Replaces the client used by both the access token and refresh token calls.
        this.oauthClient = oauthClient;
    }

    @Override
    public void setSecurityProvider(OAuthSecurityProvider provider, GrantType grantType, String securityProviderName) {
        this.securityGrantType = grantType;
        this.securityProvider = provider;
    }

    @Override
    public void setSecurityProvider(OAuthSecurityProvider provider) {
        // Binds the handler to the grant type the provider itself reports as supported.
        setSecurityProvider(provider, provider.getSupportedGrantType(), null);
    }

    @Override
    public AuthToken retrieveAuthToken(HttpServletRequest request, AuthContext authContext) throws Exception {

        AuthUtil.logDebug("[DefaultAuthSecurityHandler] retrieving auth token.");

        GrantTypeDefinition gdef = securityProvider.getGrantTypeDefinition(securityGrantType);
        AuthTokenRequest authTokenRequest = gdef.getAuthTokenRequest();
        // The token is built from the incoming request together with the fetch rules of the
        // grant's auth-token request.
        return new AuthToken(request, authTokenRequest.getFetchRules());
    }

    @Override
    public void initiateAuthFlow(HttpServletRequest request, HttpServletResponse response, AuthContext context) throws Exception {

        AuthUtil.logDebug("[DefaultAuthSecurityHandler] initiating auth flow.");

        GrantTypeDefinition gdef = securityProvider.getGrantTypeDefinition(securityGrantType);
        AuthTokenRequest authTokenRequest = gdef.getAuthTokenRequest();

        // Creates the session if absent, so the lookup key can be stored before the response is
        // turned into a redirect.
        HttpSession session = request.getSession(true);
        session.setAttribute("localId", context.getLookupKey());

        OAuthUtil.sendRedirect(authTokenRequest, response);
    }


    @Override
    public AccessToken requestAccessToken(boolean force, AuthToken authToken) throws Exception {

    	// Same as the three-argument form with URL encoding turned off.
    	return requestAccessToken(force, authToken, false);
    }

    @Override
    public AccessToken requestAccessToken(boolean force, AuthToken authToken, boolean isRequiredURLEncoded) throws Exception {

        AuthUtil.logDebug("[DefaultAuthSecurityHandler] requesting access token.");
        AccessToken accessToken = null;

        try {
            GrantTypeDefinition gdef = securityProvider.getGrantTypeDefinition(securityGrantType);
            AccessTokenRequest accessTokenRequest = gdef.getAccessTokenRequest();
            // With no auth token the configured request is sent unchanged, which is the two-legged
            // case.
            if (authToken == null) {
                AuthUtil.logDebug("[DefaultAuthSecurityHandler]"
                    + "No auth token to inject. Proceeding with 2-legged flow.");
            } else {
                AuthUtil.logDebug("[DefaultAuthSecurityHandler]"
                    + "Injecting auth token with Required URL Encoded [" + isRequiredURLEncoded + "]");
                accessTokenRequest.injectAuthToken(authToken, isRequiredURLEncoded);
            }

            String resourceUri = accessTokenRequest.getTokenUri();
            AuthUtil.logDebug("[DefaultAuthSecurityHandler]" + "Using resource URI : " + resourceUri);
            AdapterRestHttpResponse response = oauthClient.invoke(resourceUri, accessTokenRequest,properties);
            accessToken = new AccessToken(response, accessTokenRequest.getFetchRules());

            // The usage value is copied only when set; otherwise the token keeps whatever its
            // constructor gave it.
            if(!CommonUtils.isNull(accessTokenRequest.getAccessTokenUsage())){
                accessToken.setAccessTokenUsage(accessTokenRequest.getAccessTokenUsage());
            }
        } catch (Exception e) {
            // Logs and rethrows the same exception, so callers still see its original type.
            AuthUtil.logError("[DefaultAuthSecurityHandler] Error while requesting access token. " + e.getMessage());
            throw e;
        }

        return accessToken;
    }

    @Override
    public AccessToken refreshAccessToken(boolean force, AccessToken accessToken) throws Exception {
    	
    	// Same as the three-argument form with URL encoding turned off.
    	return refreshAccessToken(force, accessToken, false);
    }

    @Override
    public AccessToken refreshAccessToken(boolean force, AccessToken accessToken,boolean isRequiredURLEncoded) throws Exception {

        AuthUtil.logDebug("[DefaultAuthSecurityHandler] retrieving auth token.");

        GrantTypeDefinition gdef = securityProvider.getGrantTypeDefinition(securityGrantType);
        RefreshTokenRequest refreshTokenRequest = gdef.getRefreshTokenRequest();

        // Without a refresh request the given token is returned unchanged, even a null one:
        // refreshing null on such a grant returns null instead of throwing.
        if (refreshTokenRequest == null) {
            OAuthUtil.log(Level.FINE,
                "[DefaultAuthSecurityHandler] Refresh values NOT specified. Returning original token.");
            return accessToken;
        }

        // Reached only when refresh is configured, so a null token fails here only for grants that
        // can refresh.
        if (accessToken == null) {
            OAuthUtil.log(Level.SEVERE,
                "[DefaultAuthSecurityHandler] An Access token (valid/invalid) must be present for refresh.");
            throw new IllegalArgumentException("An Access token (valid/invalid) must be present for refresh.");
        }

        AuthUtil.logDebug("[DefaultAuthSecurityHandler]"
            + "Injecting refresh token with Required URL Encoded [" + isRequiredURLEncoded + "]");
        refreshTokenRequest.injectAccessToken(accessToken,isRequiredURLEncoded);

        String resourceUri = refreshTokenRequest.getTokenUri();
        // The flag is added only for this refresh call and removed after it, also when the call
        // fails. The properties object is the same one passed to setProperties, so later access
        // token requests would otherwise carry the flag. When no properties were set, the call is
        // made with null.
        if(properties != null) {
            properties.put("disable.basic.auth", "true");
        }
        try {
            AdapterRestHttpResponse response = oauthClient.invoke(resourceUri, refreshTokenRequest,properties);
            // updateAccessToken changes the passed token object and returns that same object.
            accessToken = updateAccessToken(response, accessToken, refreshTokenRequest.getFetchRules());
        } finally {
            if(properties != null  && properties.containsKey("disable.basic.auth")) {
                properties.remove("disable.basic.auth");
            }
        }

        return accessToken;

    }

    /**
     * Checks in order that the response exists, that its status is in the 2xx family and that an
     * access token can be extracted; each failure throws IllegalArgumentException. For example
     * status 401 falls in CLIENT_ERROR and throws, while 204 passes the status check and then
     * depends on token extraction.
     */
    private AccessToken updateAccessToken(AdapterRestHttpResponse response, AccessToken accessToken, TokenFetchRules rules)
        throws Exception {
        // Check response.
        if (response == null) {
            AuthUtil.logError("[DefaultAuthSecurityHandler]"
                + " Could not refresh the access token. The access token response is null.");

            throw new IllegalArgumentException(
                "Could not refresh the access token. The access token response is null.");
        }

        if (Response.Status.Family.SUCCESSFUL != Response.Status.Family.familyOf(response.getStatus())) {
            AuthUtil.logError("[DefaultAuthSecurityHandler]"
                + " Could not refresh the access token. The access token response returned an unsuccessful status ["
                + response.getStatus() + "]. " + response.toString());

            throw new IllegalArgumentException(
                "Could not refresh the access token. The access token response returned an unsuccessful status ["
                    + response.getStatus() + "]. " + response.toString());
        }

        // The body is read once and reused for the access token, refresh token and expiry lookups.
        byte [] jsonBody = OAuthUtil.getJsonBody(response);
        String freshAccessToken = OAuthUtil.fetchToken(response, jsonBody, rules.getAccessTokenRegex());
        if (OAuthUtil.isNull(freshAccessToken)) {
            AuthUtil.logError("[DefaultAuthSecurityHandler] Could not refresh the access token.");
            throw new IllegalArgumentException("Could not refresh the access token.");
        }

        AuthUtil.logDebug("[DefaultAuthSecurityHandler] refreshed access token: " + AuthUtil.mask(freshAccessToken));

        // The new access token is written before the refresh token and expiry are read, so an
        // exception in those later steps leaves it already set on the object.
        accessToken.setAccessToken(freshAccessToken);
        String freshRefreshToken = OAuthUtil.fetchToken(response, jsonBody, rules.getRefreshTokenRegex());
        // When the response carries no refresh token, the earlier one stays on the token object
        // for the next refresh.
        if (OAuthUtil.isNull(freshRefreshToken)) {
            AuthUtil.logDebug("[DefaultAuthSecurityHandler] Fresh refresh token not available.");
        } else {
            AuthUtil.logDebug("[DefaultAuthSecurityHandler] refreshed refresh token: "
                + AuthUtil.mask(freshRefreshToken));
            accessToken.setRefreshToken(freshRefreshToken);
        }

        long expiry = OAuthUtil.fetchExpiry(response, jsonBody, freshAccessToken,rules.getExpiryRegex());

        AuthUtil.logDebug("[DefaultAuthSecurityHandler] expiry: " + expiry);
        // Creation time is reset together with the expiry, so the new expiry is counted from this
        // refresh, not from the first issue.
        accessToken.setCreationTime(System.currentTimeMillis());
        accessToken.setExpiry(expiry);

        return accessToken;
    }

    @Override
    public boolean doRefresh() {
        // Returns true exactly when the grant has a refresh-token request, the same condition
        // refreshAccessToken checks before refreshing.
        GrantTypeDefinition gdef = securityProvider.getGrantTypeDefinition(securityGrantType);
        RefreshTokenRequest refreshTokenRequest = gdef.getRefreshTokenRequest();

        if (refreshTokenRequest == null) {
            OAuthUtil.log(Level.FINE,
                "[DefaultAuthSecurityHandler] Rfresh values NOT specified.");
            return false;
        }

        return true;
    }

	@Override
	public void setProperties(Properties properties) {
		// Kept by reference, so the flag refreshAccessToken adds and removes is briefly visible to
		// whoever else holds this object.
		this.properties = properties ;
	}
}

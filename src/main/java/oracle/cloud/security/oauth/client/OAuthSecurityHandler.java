/*
 * Defines how one OAuth flow is driven. A provider and properties are set, the flow starts from a
 * servlet request and response, the auth token is read back from a later request, and access
 * tokens are requested or refreshed. The two default overloads ignore isRequiredURLEncoded and
 * call the two-argument forms, so an implementation that needs URL-encoded tokens must override
 * them.
 */
package oracle.cloud.security.oauth.client;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.cloud.security.oauth.client.context.AuthContext;

public interface OAuthSecurityHandler {
	void setSecurityProvider(OAuthSecurityProvider securityProvider, GrantType grantType, 
			String tenancyId);
	void setSecurityProvider(OAuthSecurityProvider securityProvider);
	AuthToken retrieveAuthToken(HttpServletRequest request,AuthContext authContext) throws Exception;
	void initiateAuthFlow(HttpServletRequest request, HttpServletResponse response,AuthContext authContext)throws Exception;
	AccessToken requestAccessToken(boolean force, AuthToken authToken) throws Exception;
	/**
	 * The force flag and the auth token are passed on unchanged, and the encoding flag is dropped.
	 */
	default AccessToken requestAccessToken(boolean force, AuthToken authToken, boolean isRequiredURLEncoded) throws Exception {
		return requestAccessToken(force, authToken);
	}
	AccessToken refreshAccessToken(boolean force, AccessToken accessToken) throws Exception;
	/**
	 * Like the default above, this drops isRequiredURLEncoded, which
	 * RefreshTokenRequest.injectAccessToken would otherwise pass to OAuthUtil.processToken.
	 */
	default AccessToken refreshAccessToken(boolean force, AccessToken accessToken, boolean isRequiredURLEncoded) throws Exception {
		return refreshAccessToken(force, accessToken);
	}
	
	boolean doRefresh();
	
	void setProperties(Properties properties);
}

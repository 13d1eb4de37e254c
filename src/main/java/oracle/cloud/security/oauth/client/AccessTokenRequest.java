package oracle.cloud.security.oauth.client;

import oracle.cloud.security.oauth.client.context.AuthContext;
import oracle.cloud.security.oauth.client.util.OAuthUtil;

/**
 * An abstraction of the OAuth 2.0 access token request.
 */
public class AccessTokenRequest extends TokenRequest {
	
	private String accessTokenUsage;

	/**
	 * Fetches access token usage, which typically is an HTTP header like
	 * Authorization: Bearer ACCESS_TOKEN or a query param like
	 * access_token=ACCESS_TOKEN.
	 * @return access token usage string.
	 */
	public String getAccessTokenUsage() {
		return accessTokenUsage;
	}

	/**
	 * Sets accessTokenUsage.
	 * @param accessTokenUsage HTTP header/query param with access token to be
	 * injected in future requests for RS.
	 */
	public void setAccessTokenUsage(String accessTokenUsage) {
		this.accessTokenUsage = accessTokenUsage;
	}

	/**
	 * No checks apply to this request type, so validation always passes.
	 */
	@Override
	public void validate() throws Exception {
	}

	/**
	 * Update hook for the given AuthContext; does nothing here.
	 * @param context AuthContext.
	 */
	public void update(AuthContext context) {
	}

	/**
	 * Injects auth token in AccessTokenRequest.
	 * @param authToken AuthToken to be injected.
	 * @throws Exception When can't inject AuthToken.
	 */
	public void injectAuthToken(AuthToken authToken) throws Exception {
		// Injects the code without URL encoding.
		injectAuthToken(authToken, false);
	}

	/**
	 * Injects auth token in AccessTokenRequest.
	 * @param authToken AuthToken to be injected.
	 * @param isRequiredURLEncoded if encoding is required.
	 * @throws Exception When can't inject AuthToken.
	 */
	public void injectAuthToken(AuthToken authToken, boolean isRequiredURLEncoded) throws Exception {
		String authCodeRegex = authToken.getAuthCodeRegex();
		String authCode = authToken.getAuthCode();
		// The code is URL-encoded only when isRequiredURLEncoded is true, then takes the place of
		// ${auth_code} in the request.
		String newAuthCode = OAuthUtil.processToken(authCode, isRequiredURLEncoded);
		replaceInterimToken(AuthConstants.INTERIM.AUTH_CODE, newAuthCode);
		// A query param or header that the auth code regex names gets the code too.
		replaceRegEx(authCodeRegex, newAuthCode, AuthConstants.INTERIM.AUTH_CODE);
	}	
}

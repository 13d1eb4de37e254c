package oracle.cloud.security.oauth.client;

import oracle.cloud.security.oauth.client.util.OAuthUtil;

public class RefreshTokenRequest extends TokenRequest {

	String refreshTokenUri;

	public String getRefreshTokenUri() {
		return refreshTokenUri;
	}

	public void setRefreshTokenUri(String refreshTokenUri) {
		this.refreshTokenUri = refreshTokenUri;
	}


	@Override
	public void validate() throws Exception {

	}
	
	private TokenFetchRules fetchRules;

	@Override
	public TokenFetchRules addFetchRules() {
			// Each call replaces any earlier rules. getFetchRules returns null until this has been
			// called.
			fetchRules = new TokenFetchRules();
			return fetchRules;	
	}
	
	@Override
	public TokenFetchRules getFetchRules() {
		return fetchRules;
	}
	
	/*
	 * Replace interim tokens that are associated with
	 * a flow. For example several OAuth impls expect
	 * access_token and refresh_token to be included
	 * as part of the refresh token request. In that
	 * case, this method replaces the ${access_token} and
	 * ${refresh_token} placeholders in the data block
	 * with the values of the given access token.
	 */
	 public void injectAccessToken(AccessToken accessToken) throws Exception {
		 // The refresh token is inserted without URL encoding.
		 injectAccessToken(accessToken, false);
	 }
	 
	 /**
	  * Fetch rules must have been added first, because getFetchRules() is dereferenced here.
	  */
	 public void injectAccessToken(AccessToken accessToken, boolean isRequiredURLEncoded) throws Exception {
		String refreshToken = accessToken.getRefreshToken();
		String refreshTokenRegex = getFetchRules().getRefreshTokenRegex();

		// The access token is inserted as it is. Only the refresh token goes through processToken
		// with the encoding flag.
		replaceInterimToken(AuthConstants.INTERIM.ACCESS_TOKEN, accessToken.getAccessToken());

		String urlEncodedRefreshToken = OAuthUtil.processToken(refreshToken, isRequiredURLEncoded);
		replaceInterimToken(AuthConstants.INTERIM.REFRESH_TOKEN, urlEncodedRefreshToken);
		// A query param or header that the refresh token regex names gets the refresh token too.
		replaceRegEx(refreshTokenRegex, urlEncodedRefreshToken, AuthConstants.INTERIM.REFRESH_TOKEN);
	}

}

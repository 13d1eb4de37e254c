/*
 * Represents an OAuth 2.0 access token together with its refresh token, type, expiry, extra
 * parameter and usage template. One constructor builds it from an authorization server response:
 * it rejects 4xx and 5xx statuses, then pulls each value out of the body with the regexes in
 * TokenFetchRules. The other constructor rebuilds it from a map of string properties. toJson
 * writes the fields under the same keys that the map constructor reads. isValid decides expiry by
 * comparing the stored expiry, in seconds, to the time elapsed since creation, and the nested
 * RequestBuilder turns a configured cURL command into an AccessTokenRequest.
 */
package oracle.cloud.security.oauth.client;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.adapter.common.security.oauth.AuthUtil;
import oracle.cloud.adapter.rest.client.AdapterRestHttpResponse;
import oracle.cloud.security.oauth.client.context.AuthContext;
import oracle.cloud.security.oauth.client.util.OAuthUtil;

/**
 * An abstraction of the OAuth 2.0 access token.
 */
public class AccessToken {

	/**
	 * Epoch milliseconds when the token was received or restored; expiry is measured from this
	 * point.
	 */
	private long creationTime;
	/**
	 * Lifetime in seconds. It is -1 by default, and isValid treats any value of zero or less as a
	 * token that never expires.
	 */
	private long expiry = -1L;
	private String accessToken;
	private String refreshToken;
	private String token_type;
	
	
	/**
	 * Value matched by the flex regex in the rules, kept alongside the tokens.
	 */
	private String param;
	/**
	 * Template for how the token is sent on later requests; its getter fills in a default when it
	 * is blank.
	 */
	private String accessTokenUsage;	

	/**
	 * Constructor to be used to create Access token
	 * @param response client's response of access token request
	 * @param rules TokenFetchRules to fetch access Token, refresh Token etc.
	 * @throws Exception When access token can not be read from response object.
	 */
	public AccessToken(AdapterRestHttpResponse response, TokenFetchRules rules) throws Exception {
		if (response == null) {
			AuthUtil.logError("[AccessToken] Access token response is null.");
			throw new Exception("[AccessToken] Authorization server responded with a null client response.");
		}
		// Status families are checked before the body is read. A 4xx throws IllegalAccessException
		// carrying the response text, and a 5xx throws a plain Exception. 1xx, 2xx and 3xx
		// responses go on to parsing.
		if (Response.Status.Family.familyOf(response.getStatus()) == Response.Status.Family.CLIENT_ERROR) {
			AuthUtil.logError("[AccessToken] Access token response returned an error code[" +
					response.getStatus() + "]." + response.toString());
			throw new IllegalAccessException(response.toString());
		}
		if (Response.Status.Family.familyOf(response.getStatus()) == Response.Status.Family.SERVER_ERROR) {
			AuthUtil.logError("[AccessToken] Server could not handle the access token request & returned an error code["
					+ response.getStatus() + "]." + response.toString());
			throw new Exception("[AccessToken] Server could not handle the access token "
					+ "request & returned an error code[" + response.getStatus() + "]."+ response.toString());
		}
				
		// The body is read once, and the same bytes are passed to each fetch along with the
		// response.
		byte[] jsonBody = OAuthUtil.getJsonBody(response);
		this.accessToken = OAuthUtil.fetchToken(response, jsonBody, rules.getAccessTokenRegex());
		this.refreshToken = OAuthUtil.fetchToken(response, jsonBody, rules.getRefreshTokenRegex());
		this.token_type = OAuthUtil.fetchToken(response, jsonBody, rules.getTokenTypeRegex());
		this.expiry = OAuthUtil.fetchExpiry(response, jsonBody, this.accessToken, rules.getExpiryRegex());
		this.param = OAuthUtil.fetchToken(response, jsonBody, rules.getFlexRegex());
		
		// The creation time is taken before the optional test sleep, so that delay counts toward
		// the token's elapsed age.
		long currentTimeMillis = System.currentTimeMillis();
		setCreationTime(currentTimeMillis);
		
		//Read hidden test headers
		try {
			// A response header named AUTH_TEST_SLEEP adds a two-second pause. Any exception here,
			// including an interrupt, is logged at debug level and swallowed.
			if (doTestSleep(response)) {
				Thread.sleep(2000l);
			};
		} catch (Exception e) {
			AuthUtil.logDebug("[AccessToken - Test] Can't sleep.");
		}
		
		// The empty-token check runs after all fields are parsed, so a 2xx body with no matching
		// access token still fails construction.
		if (CommonUtils.isNull(this.accessToken)) {
			AuthUtil.logError("[AccessToken] Null or empty access token was received with status ["
					+ response.getStatus() + "]." + response.toString());
			throw new Exception("[AccessToken] Null or empty access token was received with status ["
					+ response.getStatus() + "]." + response.toString());
		}		
		AuthUtil.logDebug("[AccessToken] Access token received : "
				+ AuthUtil.mask(this.accessToken));
		AuthUtil.logDebug("[AccessToken] refresh token received : "
				+ AuthUtil.mask(this.refreshToken));
		AuthUtil.logDebug("[AccessToken] token type received : " + this.token_type);
		AuthUtil.logDebug("[AccessToken] expiry received : " + this.expiry);
		AuthUtil.logDebug("[AccessToken] creation time : " + currentTimeMillis);		
	}
	
	private boolean doTestSleep(AdapterRestHttpResponse response) {
		MultivaluedMap<String,String> responseHeaders = response.getStringHeaders();
		// Only the presence of the key matters; its value is ignored.
		if (responseHeaders!= null && !responseHeaders.isEmpty() && responseHeaders.containsKey("AUTH_TEST_SLEEP")) {
			return true;
		}
		return false;
	}

	/**
	 * Constructor to be used to create Access token
	 * @param accessTokenMap Map of read-only properties of Access token.
	 * @throws Exception when a map of read-only properties of Access token can not be processed. 
	 */
	public AccessToken(Map<String, String> accessTokenMap) throws Exception {
		String creationTime = accessTokenMap.get(AuthConstants.ACESS_TOKEN.KEY_CREATIONTIME);
		String accessToken = accessTokenMap.get(AuthConstants.ACESS_TOKEN.KEY_ACCESSTOKEN);
		// The creation time and access token must be present and non-blank. The other keys are
		// optional and can leave their fields null.
		if (creationTime == null || accessToken == null || creationTime.trim().length() == 0 || accessToken.trim().length() == 0) {
			AuthUtil.logError("[AccessToken] failed to create AccessToken - creationTime [" + creationTime
					+ "] or accessToken [" + accessToken + "] is invalid.");
			throw new Exception("failed to create AccessToken - invalid creationTime"
					+ " or accessToken");
		}
		// Parsed as epoch milliseconds; a non-numeric value throws NumberFormatException.
		this.setCreationTime(Long.parseLong(creationTime));
		this.setAccessToken(accessToken);
		this.setRefreshToken(accessTokenMap.get(AuthConstants.ACESS_TOKEN.KEY_REFRESHTOKEN));
		this.setTokenType(accessTokenMap.get(AuthConstants.ACESS_TOKEN.KEY_TOKENTYPE));
		
		String expiry = accessTokenMap.get(AuthConstants.ACESS_TOKEN.KEY_EXPIRY);
		// An absent expiry keeps the default -1, so the restored token never expires. A present
		// value is trimmed and must parse as a long.
		if(expiry!=null){
			expiry = expiry.trim();
			this.setExpiry(Long.parseLong(expiry));
		}
		
		this.setParam(accessTokenMap.get(AuthConstants.ACESS_TOKEN.KEY_FLEXPARAMS));
		this.setAccessTokenUsage(accessTokenMap.get(AuthConstants.ACESS_TOKEN.KEY_ACCESSTOKENUSAGE));
	}	
	
	/**
	 * @return the accessTokenUsage
	 */
	public String getAccessTokenUsage() {
		// A blank usage is replaced by the default header template, and that default is stored, so
		// later reads and toJson see it.
		if (OAuthUtil.isNull(this.accessTokenUsage)) {
			this.accessTokenUsage = AuthConstants.DEFAULT.ACCESS_TOKEN_USAGE;
		}
		return accessTokenUsage;
	}

	/**
	 * @param accessTokenUsage the accessTokenUsage to set
	 */
	public void setAccessTokenUsage(String accessTokenUsage) {
		this.accessTokenUsage = accessTokenUsage;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public long getExpiry() {
		return expiry;
	}

	public void setExpiry(long expiry) {
		this.expiry = expiry;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	/**
	 * Validate the access token for null access token and expiry 
	 * @return true if the Access token is valid, else false.
	 */
	public boolean isValid() {
		AuthUtil.logDebug("[AccessToken] Validating Access Token["
				+ AuthUtil.mask(this.accessToken + "]"));
		
		//Null Access token is invalid.
		if (CommonUtils.isNull(this.accessToken)) {
			AuthUtil.logDebug("[AccessToken] Access Token is not valid as it is null or empty.");
			return false;
		}
		
		//An expiry of Long.MIN_VALUE marks the token as invalid.
		if (this.expiry == Long.MIN_VALUE) {
			return false;
		}

		//If expiry is zero, it means it never expires!
		long elapsedTimeInSeconds = TimeUnit.SECONDS.convert(System.currentTimeMillis() - this.creationTime,
				TimeUnit.MILLISECONDS);
		AuthUtil.logDebug("[AccessToken] expiry [" + this.expiry + "]");
		AuthUtil.logDebug("[AccessToken] creationTime [" + this.creationTime + "]");
		AuthUtil.logDebug("[AccessToken] elapsed time in seconds [" + elapsedTimeInSeconds + "]");
		// Elapsed time is truncated to whole seconds. With expiry 3600 and 3,599,900 ms elapsed,
		// the elapsed value is 3599 and the token is valid. At 3,600,000 ms the elapsed value is
		// 3600, which is not less than 3600, so the token is expired. An expiry of 0 or -1 is
		// valid at any age.
		boolean isValid = this.expiry <= 0 || this.expiry > elapsedTimeInSeconds;
		if (!isValid) {
			AuthUtil.logDebug("[AccessToken] ......... expired.");
		}
		return isValid;
	}

	/**
	 * Parses an access token request written as a cURL command, using the inherited doParse.
	 */
	public static class RequestBuilder extends TokenRequestBuilder {
		AccessTokenRequest accessTokenRequest;

		public RequestBuilder(AccessTokenRequest tokenRequest) {
			super(tokenRequest);
		}

		/**
		 * Create AccessTokenRequest from cURL.
		 */
		public AccessTokenRequest parse(AuthContext authContext) throws Exception {
			// The flow is cast to AbstractAdvancedAuthFlow, so a context holding any other flow
			// type throws ClassCastException before parsing starts.
			AuthContext.AbstractAdvancedAuthFlow authFlow = (AuthContext.AbstractAdvancedAuthFlow) authContext.getAuthFlow();
			String accessTokenCurl = authFlow.getAccessTokenRequestCurl();
			if (OAuthUtil.isNull(accessTokenCurl)) {
				throw new IllegalArgumentException("Access token request is null.");
			}
			AccessTokenRequest accessTokenRequest = null;
			// A parse failure is logged at SEVERE with the cURL text and the message, then
			// rethrown unchanged.
			try {
				accessTokenRequest = (AccessTokenRequest) doParse(accessTokenCurl);
			} catch (Exception e) {
				OAuthUtil.log(Level.SEVERE, "Error while building AccessTokenRequest. Access token cURL ["
						+ accessTokenCurl + "]");
				OAuthUtil.log(Level.SEVERE, "AccessTokenRequstBuilderError : " + e.getMessage());
				throw e;
			}
			return accessTokenRequest;
		}
	}

	/**
	 * Fetches ${token_type} value.
	 * @return ${token_type} value.
	 */
	public String getTokenType() {
		// A blank token type defaults to Bearer, and that default is stored in the field.
		if (CommonUtils.isNull(this.token_type)) {
			this.token_type = AuthConstants.DEFAULT.TOKEN_TYPE_VALUE;
			AuthUtil.logDebug("[AccessToken] ${token_type} is null." +
					" Defaulting to " + AuthConstants.DEFAULT.TOKEN_TYPE_VALUE + ".");
		}
		return this.token_type;
	}

	/**
	 * Sets ${token_type}.
	 */
	public void setTokenType(String token_type) {
		this.token_type = token_type;
	}
	
	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	/**
	 * Convert token into json formatted string.
	 * @return the token in the format that JSON supports.
	 */
	public String toJson() {
		// Every value, including the numeric creation time and expiry, is written as a JSON
		// string, and the token fields go through OAuthUtil.escapeSequence. Calling this method
		// also fills in the default usage and token type through their getters.
		StringBuffer accessTokenJSON = new StringBuffer();
		accessTokenJSON.append("{");
		accessTokenJSON.append("\"" + AuthConstants.ACESS_TOKEN.KEY_CREATIONTIME + "\":").append("\"" + getCreationTime() + "\",");
		accessTokenJSON.append("\"" + AuthConstants.ACESS_TOKEN.KEY_ACCESSTOKEN + "\":").append("\"" + OAuthUtil.escapeSequence(getAccessToken()) + "\",");
		accessTokenJSON.append("\"" + AuthConstants.ACESS_TOKEN.KEY_REFRESHTOKEN + "\":").append("\"" + OAuthUtil.escapeSequence(getRefreshToken()) + "\",");
		accessTokenJSON.append("\"" + AuthConstants.ACESS_TOKEN.KEY_EXPIRY + "\":").append("\"" + getExpiry() + "\",");
		accessTokenJSON.append("\"" + AuthConstants.ACESS_TOKEN.KEY_ACCESSTOKENUSAGE + "\":").append("\"" + getAccessTokenUsage() + "\",");
		accessTokenJSON.append("\"" + AuthConstants.ACESS_TOKEN.KEY_FLEXPARAMS + "\":").append("\"" + OAuthUtil.escapeSequence(getParam()) + "\",");
		accessTokenJSON.append("\"" + AuthConstants.ACESS_TOKEN.KEY_TOKENTYPE + "\":").append("\"" + OAuthUtil.escapeSequence(getTokenType()) + "\"");
		accessTokenJSON.append("}");
		return accessTokenJSON.toString();
	}

}

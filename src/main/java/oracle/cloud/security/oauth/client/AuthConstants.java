/*
 * Shared string constants for the OAuth client. They cover placeholder names substituted into
 * requests, default regexes and templates for reading and sending tokens, storage keys for tokens
 * and credentials, and a few lookup and policy names.
 */
package oracle.cloud.security.oauth.client;

/**
 * Constants related to Authorization Framework.
 */
public interface AuthConstants {
	// Common
	static final String INITIATING_EXCEPTION = "initiatingException";
	// SPCA Version Supported
	static final String GENERIC_OAUTH_SUPPORTED_VERSION = "GenericOAuthSupportedVersion";
	
	/**
	 * Constants related to interim OAuth tokens. 
	 */
	interface INTERIM{
		/**
		 * Placeholders written in request templates; for example,
		 * AccessTokenRequest.injectAuthToken replaces AUTH_CODE with the received code.
		 */
		static final String AUTH_CODE = "${auth_code}";
		static final String ACCESS_TOKEN = "${access_token}";
		static final String API_KEY = "${api-key}";
		static final String REFRESH_TOKEN = "${refresh_token}";
		static final String TOKEN_TYPE = "${token_type}";
		static final String REDIRECT_URI = "${redirect_uri}";
		static final String STATE = "${state}";
		static final String ENCODED_REDIRECT_URI = "${encoded_redirect_uri}";
	}

	interface DEFAULT{
		/**
		 * The '.' needs exactly one character between 'access' and 'token', so 'access_token'
		 * matches but 'accessToken' does not.
		 */
		static final String ACCESS_TOKEN_REGEX = "access.[tT]oken";
		static final String REFRESH_TOKEN_REGEX = "refresh.[tT]oken";
		static final String EXPIRY_REGEX = "expires_in";
		/**
		 * The '.?' makes the separator optional, so both 'token_type' and 'tokenType' match.
		 */
		static final String TOKEN_TYPE_REGEX = "token.?[tT]ype";
		/**
		 * AccessToken.getTokenType falls back to this value when no token type was received.
		 */
		static final String TOKEN_TYPE_VALUE = "Bearer";
		/**
		 * Expands to '-H Authorization: ${token_type} ${access_token}', which AccessToken uses as
		 * the default usage and AuthAccessTokenUsageValidator quotes in its error message.
		 */
		static final String ACCESS_TOKEN_USAGE = "-H" + " " + "Authorization: " + INTERIM.TOKEN_TYPE + " " + INTERIM.ACCESS_TOKEN;
		/**
		 * Same shape as the default usage, but with a fixed Bearer type and the API key
		 * placeholder.
		 */
		static final String ACCESS_TOKEN_USAGE_SINGLE = "-H" + " " + "Authorization: " + "Bearer" + " " + INTERIM.API_KEY;
		static final String AUTH_CODE_REGEX = "code";
		static final String REFRESH_TOKEN_REQUEST = "NA";
		static final String FLEX_PARAM_REGEX = "NA";
		static final String REDIRECT_RELATIVE_URI = "/icsapis/agent/oauth/callback";
		static final String REDIRECT_RELATIVE_URI_EC = "/ccapi/oauth/callback";
	}
	
	interface JWT {
		static final String DEFAULT_EXP_CLAIM = "exp";
	}
	
	/**
	 * Keys under which AccessToken.toJson writes each field and the map constructor reads it back.
	 * Changing a key breaks restoring tokens that were written under the old key.
	 */
	interface ACESS_TOKEN{ 
		//Access token storage keys
				static final String KEY_CREATIONTIME = "creationTime";
				static final String KEY_EXPIRY = "expiry";
				static final String KEY_ACCESSTOKEN = "accessToken";
				static final String KEY_REFRESHTOKEN = "refreshToken";
				static final String KEY_TOKENTYPE = "tokenType";
				static final String KEY_ACCESSTOKENUSAGE = "accessTokenUsage";
				static final String KEY_FLEXPARAMS = "params";
				static final String KEY_REDIRECT_URI = "redirect_uri";
	}

	interface CREDENTIAL_PROPERTY{
		//General properties
		static final String KEY_PLUGINID = "plugin_id";
		static final String KEY_INSTANCEID = "instance_id";
		static final String KEY_SECURITYPOLICY = "SecurityPolicy";
		
		//OAuth properties
		static final String KEY_CLIENTID = "oauth.client.id";
		static final String KEY_CLIENTSECRET = "oauth.client.secret";
		static final String KEY_SCOPE = "oauth.scope";
		static final String KEY_ACCESSTOKENURI = "oauth.access.token.uri";
		static final String KEY_AUTHURI = "authorizationUri";
		
		//Auth constants
		static final String KEY_AUTHREQUEST = "authRequest";
		static final String KEY_ACCESSTOKENREQUEST = "accessTokenRequest";
		static final String KEY_REFRESHTOKENREQUEST = "refreshTokenRequest";
		static final String KEY_AUTHCODEREGEX = "$auth_code";
		static final String KEY_ACCESSTOKENREGEX = "$access_token";
		static final String KEY_REFRESHTOKENREGEX = "$refresh_token";
		static final String KEY_EXPIRYREGEX = "$" + "expiry";
		static final String KEY_TOKENTYPEREGEX = "$token_type";
		static final String KEY_FLEXPARAMSREGEX = "$" + "flexRegex";
		static final String KEY_ACCESSTOKENUSAGE = "accessTokenUsage";
		static final String KEY_AUTH_REQUEST_MEDIATYPE = "oauth.request.content.type";

		//OAuth Access tokens
		static final String KEY_CONSUMERKEY = "oauth_consumer_key";
		static final String KEY_CONSUMERSECRET = "oauth_consumer_secret";
		static final String KEY_TOKEN = "oauth_token";
		static final String KEY_TOKENSECRET = "oauth_token_secret";
		
		//Basic credential
		static final String KEY_REALM = "realm";
		static final String KEY_ACCOUNT = "account";
		static final String KEY_USERNAME = "username";
		static final String KEY_PASSWORD = "password";

	}
	
	interface LOOKUP{
		String ID = "lookupID";
		String ADAPTER_NAME = "cloudAdapterName";
	}
	
	interface JCA 
	{
		static final String GENERIC_AUTH_POLICY = "genericAuthPolicy";
		static final String THREE_LEGGED_AUTH_POLICY = "threeLeggedAuthPolicy";
		static final String RETRIEVE_FRESH_TOKEN = "retrieveFreshToken";
	}
}

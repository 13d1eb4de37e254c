package oracle.cloud.security.oauth.client.context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.cloud.connectivity.services.ServiceUtils;
import oracle.cloud.security.oauth.client.AccessToken;
import oracle.cloud.security.oauth.client.util.OAuthUtil;

/**
 * This class contains relevant information for a Service Connection's security context
 */
public class AuthContext implements Retrievable {

    public static final String  LOOKUP_SEPARATOR                = " ";

    /**
     * The constant names are what getSecurityPolicy returns and toJson writes as SecurityPolicy.
     * Renaming a constant, including the spelling BASIC_AUTHRIZATION, changes that emitted string.
     */
    public enum FlowType {
        /** 2 legged */
        OAUTH_CLIENT_CREDENTIALS,

        /** 2 legged */
        OAUTH_RESOURCE_OWNER_PASSWORD_CREDENTIALS,

        /** 3 legged */
        BASIC_AUTHRIZATION,

        /** 2 legged */
        CUSTOM_TWO_LEGGED,

        /** 3 legged */
        CUSTOM_THREE_LEGGED
    }

    private String lookupId;

    /**
     * Gets the lookup key for this credential entry
     * @return the lookup key
     * Note: the lookup key is the hashed instance id of the oauth flow
     * @throws Exception
     */
    @Override
    public String getLookupKey() throws Exception {

        // The hash is computed once and cached in lookupId. Later changes to the flow or its
        // instance id do not change the key until lookupId is replaced through setLookupKey.
        if (OAuthUtil.isNull(lookupId)) {

            if (authFlow != null) {

                String instanceId = authFlow.getInstanceId();

                if (!OAuthUtil.isNull(instanceId)) {
                    lookupId = ServiceUtils.hashKey(authFlow.getInstanceId());
                }
            }
        }

        // When no flow is set or its instance id fails the OAuthUtil.isNull check, lookupId is
        // left as it was, and the next call tries to derive it again.
        return lookupId;
    }

    /**
     * Sets the lookup key.
     *
     * @param key the lookup key
     * @throws Exception
     */
    public void setLookupKey(String key) throws Exception {
        // A key set here is returned by getLookupKey without hashing. The instance id is hashed
        // only when getLookupKey derives the key itself.
        lookupId = key;
    }

    /**
     * The Authorization Flow object representing the
     * Credentials of this service connection
     */
    private AuthFlow                authFlow;


    /**
     * Authorization Flow class that stores security properties.
     */
    public abstract static class AuthFlow implements Recommendable {


        private String pluginId;
        
        private String instanceId;

        public String getPluginId() {
            return pluginId;
        }

        public void setPluginId(String pluginID) {
            this.pluginId = pluginID;

        }
        
        public String getInstanceId() {
            return instanceId;
        }

        public void setInstanceId(String instanceID) {
            // The instance id is the input to AuthContext.getLookupKey. Changing it after that key
            // has been cached does not change the key.
            this.instanceId = instanceID;

        }
        
        @Override
        public abstract String getRegistrationKey();

        /**
         *  Map that contains the attribute/value mappings as defined in the
         *  associated Security Policy
         */

        Map<String,String> authMap = new HashMap<String,String>();

        /** The access token regex */
        protected String accessTokenRegex           =   "access.[tT]oken";


        /** The access token */
        private AccessToken accessToken;

        /**
         * Retrieves the access token regex
         * @return string representing the access token regex
         */
        public String getAccessTokenRegex() {
            return accessTokenRegex;
        }

        /**
         * Sets the access token regex
         * @param accessTokenRegex String representing the accessTokenRegex
         */
        public void setAccessTokenRegex(String accessTokenRegex) {
            // Values OAuthUtil.isNull accepts are ignored, so the pattern can be replaced but
            // never cleared. The default needs exactly one character between "access" and the t,
            // so it matches "access_token" and "access-Token" but not "accessToken".
            if (!OAuthUtil.isNull(accessTokenRegex)) {
                this.accessTokenRegex = accessTokenRegex;
            }
        }

        /**
         * Retrieves the access token
         * @return the accessToken
         */
        public AccessToken getAccessToken() {
            return accessToken;
        }

        /**
         * Sets the access token
         * @param accessToken the accessToken
         */
        public void setAccessToken(AccessToken accessToken) {
            // The token is held by reference and is written neither to authMap nor by toJson.
            this.accessToken = accessToken;
        }


        /**
         * Generates the security policy based on the OAuth Access Authorization Flow
         * @return string representing the Security Policy that has been set
         */
        public abstract String getSecurityPolicy();

        /**
         * Adds the attributes associated with this Authorization Flow type to the
         * auth map using the security policy strings.
         */
        public void populateAuthMap() {


            // access token regex
            authMap.put("$access_token", accessTokenRegex);

        }
    }

    // start three-legged flows ------------------------------

    /**
     * Basic Authorization Flow class that holds the fields of a
     * basic authorization code flow.
     *
     */
    public static class BasicAuthorization extends AuthFlow {

        /** The authorization uri */
        private String authorizationUri;

        /**
         * Retrieves the authorization uri for this Basic Authorization
         * @return string representing the authorization uri
         */
        public String getAuthorizationUri() {
            return authorizationUri;
        }

        /**
         * Sets the authorization uri for this Basic Authorization
         * @param authorizationUri String representing the authorizationUri
         */
        public void setAuthorizationUri(String authorizationUri) {
            this.authorizationUri = authorizationUri;
        }

        /** The access token uri */
        private String accessTokenUri;

        /**
         * Retrieves the access token uri for this Basic Authorization
         * @return string representing the access token uri
         */
        public String getAccessTokenUri() {
            return accessTokenUri;
        }

        /**
         * Sets the access token uri for this Basic Authorization
         * @param accessTokenUri String representing the accessTokenUri
         */
        public void setAccessTokenUri(String accessTokenUri) {
            this.accessTokenUri = accessTokenUri;
        }

        /** The client id */
        private String clientID;

        /**
        * Retrieves the client id for this Basic Authorization
        * @return string representing the client id
        */
       public String getClientID() {
           return clientID;
       }

       /**
        * Sets the client id for this Basic Authorization
        * @param clientID String representing the clientID
        */
       public void setClientID(String clientID) {
           this.clientID = clientID;
       }

       /** The client secret */
       private String clientSecret;

       /**
        * Retrieves the client secret for this Basic Authorization
        * @return string representing the client secret
        */
       public String getClientSecret() {
           return clientSecret;
       }

       /**
        * Sets the client secret for this Basic Authorization
        * @param clientSecret String representing the clientSecret
        */
       public void setClientSecret(String clientSecret) {
           this.clientSecret = clientSecret;
       }

       /** The scope */
       private String scope;

      /**
       * Retrieves the scope for this Basic Authorization
       * @return string representing the scope
       */
      public String getScope() {
          return scope;
      }

      /**
       * Sets the scope for this Basic Authorization
       * @param scope String representing the scope
       */
      public void setScope(String scope) {
          this.scope = scope;
      }

      /** The redirect uri */
      private String redirectUri;

      /**
       * Retrieves the redirect uri for this Basic Authorization
       * @return string representing the redirect uri
       */
      public String getRedirectUri() {
          return redirectUri;
      }

      /**
       * Sets the redirect uri for this Basic Authorization
       * @param redirectUri String representing the redirectUri
       */
      public void setRedirectUri(String redirectUri) {
          this.redirectUri = redirectUri;
      }

      /** The local state */
      private String localState;

      @Override
      public String getRegistrationKey() {
          // The authorization uri is the registration key. Its setter accepts any value, so this
          // returns null until the uri is set.
          return authorizationUri;
      }

      /** @inheritDoc */
      @Override
      public String getSecurityPolicy() {
          // Enum toString returns the constant name, so this emits "BASIC_AUTHRIZATION" exactly as
          // spelled.
          return FlowType.BASIC_AUTHRIZATION.toString();
      }

      /**
       * Adds the attributes associated with this Basic Authorization Flow type to the
       * auth map using the security policy strings.
       */
      @Override
      public void populateAuthMap() {
          // Add the attributes to the form
          super.populateAuthMap();

          // These key names match those the basic two-legged flows use for the same settings. The
          // setters accept null, so any of these entries may carry a null value into toJson.
          authMap.put("authorizationUri"                    ,   authorizationUri);
          authMap.put("oauth.access.token.uri"              ,   accessTokenUri);
          authMap.put("oauth.client.id"                     ,   clientID);
          authMap.put("oauth.client.secret"                 ,   clientSecret);
          authMap.put("oauth.scope"                         ,   scope);
      }

    }


    /**
     * Abstract Advanced Authorization Flow class. The advanced
     * workflow is a user defined feature which enables the user to have a customized AccessToken
     * exchange workflow.
     */
    public abstract static class AbstractAdvancedAuthFlow extends AuthFlow {


        /** The access token request curl */
        private String accessTokenRequestCurl;

        /**
         * Retrieves the access token request curl for this Advanced Authorization
         * @return string representing the access token request curl
         */
        public String getAccessTokenRequestCurl() {
            return accessTokenRequestCurl;
        }

        /**
         * Sets the access token request curl for this Advanced Authorization
         * @param accessTokenRequestCurl String representing the access token request curl
         */
        public void setAccessTokenRequestCurl(String accessTokenRequestCurl) {
            // No guard here, unlike the other advanced setters, so a null request is written to
            // the map as "accessTokenRequest".
            this.accessTokenRequestCurl = accessTokenRequestCurl;
        }


        /** The refresh token request curl */
        private String refreshTokenRequestCurl                      = "NA";

        /**
         * Retrieves the refresh token request curl for this Advanced Authorization
         * @return string representing the refresh token request curl
         */
        public String getRefreshTokenRequestCurl() {
            return refreshTokenRequestCurl;
        }

        /**
         * Sets the refresh token request curl for this Advanced Authorization
         * @param refreshTokenRequestCurl String representing the refresh token request curl
         */
        public void setRefreshTokenRequestCurl(String refreshTokenRequestCurl) {
            // The "NA" default survives null-like input, so the "refreshTokenRequest" entry in the
            // map is never null. flexRegex follows the same rule.
            if (!OAuthUtil.isNull(refreshTokenRequestCurl)) {
                this.refreshTokenRequestCurl = refreshTokenRequestCurl;
            }
        }

        /** The access token regex */
        private String accessTokenRegex                             =   "access.[tT]oken";

        /** @inheritDoc */
        @Override
        public String getAccessTokenRegex() {
            // Overrides the base accessor with this class's private field. The protected field in
            // AuthFlow keeps its default, so code that reads AuthFlow.accessTokenRegex directly
            // sees "access.[tT]oken", not this value.
            return accessTokenRegex;
        }

        /** @inheritDoc */
        @Override
        public void setAccessTokenRegex(String accessTokenRegex) {
            if (!OAuthUtil.isNull(accessTokenRegex)) {
                this.accessTokenRegex = accessTokenRegex;
            }
        }

        /** The refresh token */
        private String refreshTokenRegex                            =   "refresh.[tT]oken";

        /**
         * Retrieves the refresh token regex for this Advanced Authorization
         * @return string representing the refresh token regex
         */
        public String getRefreshTokenRegex() {
            return refreshTokenRegex;
        }

        /**
         * Sets the refresh token regex for this Advanced Authorization
         * @param refreshTokenRegex String representing the refresh token regex
         */
        public void setRefreshTokenRegex(String refreshTokenRegex) {
            // Null-like values are ignored. The default "refresh.[tT]oken" needs one character
            // between the words, as in "refresh_token".
            if (!OAuthUtil.isNull(refreshTokenRegex)) {
                this.refreshTokenRegex = refreshTokenRegex;
            }
        }

        /** The token type */
        private String tokenTypeRegex                               = "token.?[tT]ype";

        /**
         * Retrieves the token type regex for this Advanced Authorization
         * @return string representing the token type regex
         */
        public String getTokenTypeRegex() {
            return tokenTypeRegex;
        }

        /**
         * Sets the token type regex for this Advanced Authorization
         * @param tokenTypeRegex String representing the token type regex
         */
        public void setTokenTypeRegex(String tokenTypeRegex) {
            if (!OAuthUtil.isNull(tokenTypeRegex)) {
                this.tokenTypeRegex = tokenTypeRegex;
            }
        }

        /** The expires in */
        private String expiresInRegex                               = "expires_in";

        /**
         * Retrieves the expires in attribute for this Advanced Authorization
         * @return string representing the expires in attribute
         */
        public String getExpiresInRegex() {
            return expiresInRegex;
        }

        /**
         * Sets the expires in attribute for this Advanced Authorization
         * @param expiresInRegex String representing the expires in attribute
         */
        public void setExpiresInRegex(String expiresInRegex) {
            if (!OAuthUtil.isNull(expiresInRegex)) {
                this.expiresInRegex = expiresInRegex;
            }
        }

        /** The access token usage */
        private String accessTokenUsage                             = "-H Authorization: ${token_type} ${access_token}";

        /** The param regex */
        private String flexRegex                                    = "NA";

        /**
         * Retrieves the param regex for this Advanced Authorization
         * @return string representing the param regex
         */
        public String getFlexRegex() {
            return flexRegex;
        }

        /**
         * Sets the param regex for this Advanced Authorization
         * @param paramRegex String representing the param regex
         */
        public void setFlexRegex(String paramRegex) {
            if (!OAuthUtil.isNull(paramRegex)) {
                this.flexRegex = paramRegex;
            }
        }

        /**
         * Retrieves the access token usage for this Advanced Authorization
         * @return string representing the access token usage
         */
        public String getAccessTokenUsage() {
            return accessTokenUsage;
        }

        /**
         * Sets the access token usage for this Advanced Authorization
         * @param accessTokenUsage String representing the access token usage
         */
        public void setAccessTokenUsage(String accessTokenUsage) {
            // Null-like values keep the default template. That template names ${token_type} and
            // ${access_token}, the same names the map uses for the keys $token_type and
            // $access_token.
            if (!OAuthUtil.isNull(accessTokenUsage)) {
                this.accessTokenUsage = accessTokenUsage;
            }
        }

        /**
         * Adds the attributes associated with this Advanced Authorization Flow type to the
         * auth map using the security policy strings.
         */
        @Override
        public void populateAuthMap() {
            // Add the attributes to the form
            super.populateAuthMap();

            authMap.put("accessTokenRequest"                  ,   accessTokenRequestCurl);
            authMap.put("refreshTokenRequest"                 ,   refreshTokenRequestCurl);
            // The base call above wrote AuthFlow's own protected accessTokenRegex, which this
            // class never updates because it overrides setAccessTokenRegex with a private field.
            // This put replaces that entry so the configured value wins, and it must stay after
            // super.populateAuthMap().
            authMap.put("$access_token"                       ,   accessTokenRegex);
            authMap.put("$refresh_token"                      ,   refreshTokenRegex);
            authMap.put("$token_type"                         ,   tokenTypeRegex);
            authMap.put("$expiry"                             ,   expiresInRegex);
            authMap.put("$flexRegex"                          ,   flexRegex);
            authMap.put("accessTokenUsage"                    ,   accessTokenUsage);
        }
    }

    /**
     * Advanced Custom Three Legged Authorization Flow class. The advanced custom
     * three legged workflow is a user defined feature which enables the user to have a customized,
     * three legged Access Token exchange workflow.
     */
    public static class AdvancedThreeLegged extends AbstractAdvancedAuthFlow {

        /** The auth token request curl */
        private String authTokenRequestCurl;

        /** The authorization code */
        private String authCode                     = "code";

        /** The auth token regex */
        private String authTokenRegex               = "code";

        /** {@inheritDoc} */
        @Override
        public String getRegistrationKey() {
            return null;
        }

        /**
         * Helper method that retrieves the appropriate token uri within the given request curl
         * @param authRequestCurl current request curl
         * @return the authorization uri found within the request curl
         */
        private String getAuthTokenUri(String authRequestCurl) {
            return null;
        }

        /**
         * Retrieves the auth token request curl for this Advanced Three Legged Authorization
         * @return string representing the auth token request curl
         */
        public String getAuthTokenRequestCurl() {
            return authTokenRequestCurl;
        }

        /**
         * Sets the auth token request curl for this Advanced Three Legged Authorization
         * @param authTokenRequestCurl String representing the auth token request curl
         */
        public void setAuthTokenRequestCurl(String authTokenRequestCurl) {
            this.authTokenRequestCurl = authTokenRequestCurl;
        }

        /**
         * Retrieves the auth token regex for this Advanced Three Legged Authorization
         * @return string representing the auth token regex
         */
        public String getAuthTokenRegex() {
            // Falls back to "code" on read. setAuthTokenRegex ignores values OAuthUtil.isNull
            // accepts, so the field keeps "code" until a usable value is set.
            if (OAuthUtil.isNull(authTokenRegex)) {
                authTokenRegex = "code";
            }
            return authTokenRegex;
        }

        /**
         * Sets the auth token regex for this Advanced Three Legged Authorization
         * @param authTokenRegex String representing the auth token regex
         */
        public void setAuthTokenRegex(String authTokenRegex) {
            if (!OAuthUtil.isNull(authTokenRegex)) {
                this.authTokenRegex = authTokenRegex;
            }
        }

        /**
         * Retrieves the authorization code for this Advanced Three Legged Authorization
         * @return string representing the authorization code
         */
        public String getAuthCode() {
            return authCode;
        }

        /**
         * Sets the authorization code for this Advanced Three Legged Authorization
         * @param authCode String representing the authorization code
         */
        public void setAuthCode(String authCode) {
            if (!OAuthUtil.isNull(authCode)) {
                this.authCode = authCode;
            }
        }

        /** @inheritDoc */
        @Override
        public String getSecurityPolicy() {
            return FlowType.CUSTOM_THREE_LEGGED.toString();
        }

        /**
         * Adds the attributes associated with this Advanced Three Legged Authorization Flow type to the
         * auth map using the security policy strings.
         */
        @Override
        public void populateAuthMap() {
            // Add the attributes to the form
            super.populateAuthMap();

            // Adds the auth request and the auth code pattern on top of the advanced keys. The
            // authCode field itself is not written to the map.
            authMap.put("authRequest"                           ,   authTokenRequestCurl);
            authMap.put("$auth_code"                            ,   authTokenRegex);

        }
    }

    // end three-legged flows --------------------------------

    // start two-legged flows --------------------------------

    /**
     * Abstract Basic Two Legged Authorization Flow class that holds the fields
     * shared by the basic two legged flows.
     *
     */
    public static abstract class AbstractBasicTwoLegged extends AuthFlow {

        /** The access token uri */
        private String accessTokenUri;

        /**
         * Retrieves the access token uri for this flow
         * @return string representing the access token uri
         */
        public String getAccessTokenUri() {
            return accessTokenUri;
        }

        /**
         * Sets the access token uri for this flow
         * @param accessTokenUri String representing the access token uri
         */
        public void setAccessTokenUri(String accessTokenUri) {
            this.accessTokenUri = accessTokenUri;
        }

        /** The scope */
        private String scope;

        /**
         * Retrieves the scope for this flow
         * @return string representing the scope
         */
        public String getScope() {
            return scope;
        }

        /**
         * Sets the scope for this flow
         * @param scope String representing the scope
         */
        public void setScope(String scope) {
            this.scope = scope;
        }

        /** The authRequestMediaType */
        public String authRequestMediaType = "application/x-www-form-urlencoded";

        /** The token type */
        private String tokenTypeRegex   =   "token.?[tT]ype";

        /**
         * Retrieves the token type regex for this flow
         * @return string representing the token type regex
         */
        public String getTokenTypeRegex() {
            return tokenTypeRegex;
        }

        /**
         * Sets the token type regex for this flow
         * @param tokenTypeRegex String representing the token type regex
         */
        public void setTokenTypeRegex(String tokenTypeRegex) {
            // Null-like values are ignored and the default is kept. The default "token.?[tT]ype"
            // allows zero or one character between the words, so both "token_type" and "tokenType"
            // match.
            if (!OAuthUtil.isNull(tokenTypeRegex)) {
                this.tokenTypeRegex = tokenTypeRegex;
            }
        }

        /** The expires in */
        private String expiresInRegex   =   "expires_in";

        /**
         * Retrieves the expires in attribute for this flow
         * @return string representing the expires in attribute
         */
        public String getExpiresInRegex() {
            return expiresInRegex;
        }

        /**
         * Sets the expires in attribute for this flow
         * @param expiresInRegex String representing the expires in attribute
         */
        public void setExpiresInRegex(String expiresInRegex) {
            if (!OAuthUtil.isNull(expiresInRegex)) {
                this.expiresInRegex = expiresInRegex;
            }
        }

      /** The param regex */
        private String exampleParameterRegex = "NA";

        /**
         * Retrieves the param regex for this flow
         * @return string representing the param regex
         */
        public String getExampleParameterRegex() {
            return exampleParameterRegex;
        }

        /**
         * Sets the param regex for this flow
         * @param exampleParameterRegex String representing the param regex
         */
        public void setExampleParameterRegex(String exampleParameterRegex) {
            if (!OAuthUtil.isNull(exampleParameterRegex)) {
                this.exampleParameterRegex = exampleParameterRegex;
            }
        }

        /** {@inheritDoc} */
        @Override
        public String getRegistrationKey() {
            // Both basic two-legged flows, client credentials and ROPC, register under the access
            // token uri. The key is null until that uri is set.
            return accessTokenUri;
        }

        /** Retrieves the auth request media type
         * @return String the authRequestMediaType
         */
        public String getAuthRequestMediaType() {
            // The field is public and its setter takes any value, so the default form encoding is
            // restored here on read and stored back.
            if (OAuthUtil.isNull(authRequestMediaType)) {
                authRequestMediaType = "application/x-www-form-urlencoded";
            }

            return authRequestMediaType;
        }

        /** Sets the auth request media type
         * @param authRequestMediaType the authRequestMediaType to set
         */
        public void setAuthRequestMediaType(String authRequestMediaType) {
            this.authRequestMediaType = authRequestMediaType;
        }

        /**
         * Adds the attributes associated with this Basic Two Legged Flow type to the
         * auth map using the security policy strings.
         */
        @Override
        public void populateAuthMap() {
            // Add the attributes to the form
            super.populateAuthMap();

            authMap.put("oauth.access.token.uri"              ,   accessTokenUri);
            authMap.put("oauth.scope"                         ,   scope);
            // This writes AuthFlow's protected field again, so it stores the same value the base
            // call already put under this key.
            authMap.put("$access_token"                       ,   accessTokenRegex);
            authMap.put("$token_type"                         ,   tokenTypeRegex);
            authMap.put("$expiry"                             ,   expiresInRegex);
            authMap.put("$flexRegex"                          ,   exampleParameterRegex);
            // This reads the field directly, not getAuthRequestMediaType. A null stored through
            // the setter or the public field reaches the map unless the getter ran first and
            // restored the default.
            authMap.put("oauth.request.content.type"          ,   authRequestMediaType);
        }

    }


    /**
     * Basic Client Credentials Flow class that holds the fields of the
     * OAuth client credentials grant.
     *
     */
    public static class BasicClientCredentials extends AbstractBasicTwoLegged {

        private String clientID;

        /**
        * Retrieves the client id for this Basic Client Credentials
        * @return string representing the client id
        */
       public String getClientID() {
           return clientID;
       }

       /**
        * Sets the client id for this Basic Client Credentials
        * @param clientID String representing the clientID
        */
       public void setClientID(String clientID) {
           this.clientID = clientID;
       }

       /** The client secret */
       private String clientSecret;

       /**
        * Retrieves the client secret for this Basic Client Credentials
        * @return string representing the client secret
        */
       public String getClientSecret() {
           return clientSecret;
       }

       /**
        * Sets the client secret for this Basic Client Credentials
        * @param clientSecret String representing the clientSecret
        */
       public void setClientSecret(String clientSecret) {
           this.clientSecret = clientSecret;
       }

       /** The grant type */
       public final String GRANT_TYPE = "client_credentials";

       /**
        * Generates the security policy based on the OAuth Client Credentials Flow
        * @return string representing the Security Policy that has been set
        */
       @Override
       public String getSecurityPolicy() {
           return FlowType.OAUTH_CLIENT_CREDENTIALS.toString();
       }

        /** The client authentication */
        private String clientAuthentication;

        /**
         * Retrieves the client authentication
         * @return string representing the clientAuthentication
         */
        public String getClientAuthentication() {
            return clientAuthentication;
        }

        /**
         * Sets the client authentication
         * @param clientAuthentication String representing the clientAuthentication
         */
        public void setClientAuthentication(String clientAuthentication) {
            this.clientAuthentication = clientAuthentication;
        }

       /**
        * Adds the attributes associated with this Basic Client Credentials Flow type to the
        * auth map using the security policy strings.
        */
       @Override
       public void populateAuthMap() {
           // Add the attributes to the form
           super.populateAuthMap();

           // These entries are added on top of the shared two-legged keys. GRANT_TYPE is not among
           // the entries written here or by the superclasses.
           authMap.put("oauth.client.id"                     ,   clientID);
           authMap.put("oauth.client.secret"                 ,   clientSecret);
           authMap.put("clientAuthentication"                ,   clientAuthentication);
       }
    }


    /**
     * Resource Owner Password Credentials Flow class that holds the fields of the
     * OAuth password grant.
     *
     */
    public static class BasicROPC extends AbstractBasicTwoLegged {

        private String userName;

        /**
        * Retrieves the username for this Basic ROPC
        * @return string representing the username
        */
       public String getUserName() {
           return userName;
       }

       /**
        * Sets the username for this Basic ROPC
        * @param userName String representing the userName
        */
       public void setUserName(String userName) {
           this.userName = userName;
       }

       /** The password */
       private String password;

       /**
        * Retrieves the password for this Basic ROPC
        * @return string representing the password
        */
       public String getPassword() {
           return password;
       }

       /**
        * Sets the password for this Basic ROPC
        * @param password String representing the password
        */
       public void setPassword(String password) {
           this.password = password;
       }

        /** The client id */
        private String clientID;

        /**
        * Retrieves the client id for this Basic ROPC
        * @return string representing the client id
        */
       public String getClientID() {
           return clientID;
       }

       /**
        * Sets the client id for this Basic ROPC
        * @param clientID String representing the clientID
        */
       public void setClientID(String clientID) {
           this.clientID = clientID;
       }

       /** The client secret */
       private String clientSecret;

       /**
        * Retrieves the client secret for this Basic ROPC
        * @return string representing the client secret
        */
       public String getClientSecret() {
           return clientSecret;
       }

       /**
        * Sets the client secret for this Basic ROPC
        * @param clientSecret String representing the clientSecret
        */
       public void setClientSecret(String clientSecret) {
           this.clientSecret = clientSecret;
       }

       /** The grant type */
       public final String GRANT_TYPE = "password";

       /** The refresh token */
       private String refreshTokenRegex         =   "refresh.[tT]oken";

       /**
        * Retrieves the refresh token regex for this Basic ROPC
        * @return string representing the refresh token regex
        */
       public String getRefreshTokenRegex() {
           return refreshTokenRegex;
       }

       /**
        * Sets the refresh token regex for this Basic ROPC
        * @param refreshTokenRegex String representing the refresh token regex
        */
       public void setRefreshTokenRegex(String refreshTokenRegex) {
           if (!OAuthUtil.isNull(refreshTokenRegex)) {
               this.refreshTokenRegex = refreshTokenRegex;
           }
       }
        /** The client authentication */
        private String clientAuthentication;

        /**
         * Retrieves the client authentication
         * @return string representing the clientAuthentication
         */
        public String getClientAuthentication() {
            return clientAuthentication;
        }

        /**
         * Sets the client authentication
         * @param clientAuthentication String representing the clientAuthentication
         */
        public void setClientAuthentication(String clientAuthentication) {
            this.clientAuthentication = clientAuthentication;
        }
       /**
        * Generates the security policy based on the OAuth Resource Owner Password Credentials Flow
        * @return string representing the Security Policy that has been set
        */
       @Override
       public String getSecurityPolicy() {
           return FlowType.OAUTH_RESOURCE_OWNER_PASSWORD_CREDENTIALS.toString();
       }

       /**
        * Adds the attributes associated with this Basic ROPC Flow type to the
        * auth map using the security policy strings.
        */
       @Override
       public void populateAuthMap() {
           // Add the attributes to the form
           super.populateAuthMap();

           authMap.put("oauth.client.id"                     ,   clientID);
           authMap.put("oauth.client.secret"                 ,   clientSecret);
           authMap.put("username"                            ,   userName);
           authMap.put("password"                            ,   password);
           // Among the basic two-legged flows, only this one writes "$refresh_token". Like the
           // other keys, it is only ever added and never removed from authMap.
           authMap.put("$refresh_token"                      ,   refreshTokenRegex);
           authMap.put("clientAuthentication"                ,   clientAuthentication);
       }
    }

    /**
     * Advanced Two Legged Authorization Flow class. The advanced
     * workflow is a user defined feature which enables the user to have a customized AccessToken
     * exchange workflow.
     */
    public static class AdvancedTwoLegged extends AbstractAdvancedAuthFlow {

        /** {@inheritDoc} */
        @Override
        public String getRegistrationKey() {
            return getAccessTokenUri(getAccessTokenRequestCurl());
        }

        /**
         * Helper method that retrieves the appropriate token uri within the given request curl
         * @param accessTokenRequestCurl current request curl
         * @return the access token uri found within the request curl
         */
        private static String getAccessTokenUri(String accessTokenRequestCurl) {
            return null;
        }

        /** @inheritDoc */
        @Override
        public String getSecurityPolicy() {
            return FlowType.CUSTOM_TWO_LEGGED.toString();
        }

        /**
         * Adds the attributes associated with this Advanced Two Legged Authorization Flow type to the
         * auth map using the security policy strings.
         */
        @Override
        public void populateAuthMap() {
            // Add the attributes to the form
            super.populateAuthMap();

        }
    }
    // end two-legged flows --------------------------------


	/**
     * Extensible Authorization Flow class whose attributes are supplied as
     * user properties. The advanced
     * workflow is a user defined feature which enables the user to have a customized AccessToken
     * exchange workflow.
     */
    public static class ExtensibleAuthFlow extends AuthFlow {

        /** The user properties */
        private Map<String, String> userProperties;

        /**
         * Sets a map of user properties
         *
         * @param userProperties map of user properties
         */
        public void setUserProperties(Map<String, String> userProperties) {
            // The map is kept by reference, so changes the caller makes later show up at the next
            // populateAuthMap. Keys the caller removes stay in authMap once they have been copied
            // there.
            this.userProperties = userProperties;
        }

        /**
         * Retrieves a map of user properties
         *
         * @return map of user properties
         */
        public Map<String, String> getUserProperties() {
            return userProperties;
        }

        /** @inheritDoc */
        @Override
        public String getRegistrationKey() {
            return null;
        }

        /** @inheritDoc */
        @Override
        public String getSecurityPolicy() {
            // This literal is not a FlowType constant and is written to SecurityPolicy as it
            // stands.
            return "CUSTOM";
        }

        /** The access token regex */
        private String accessTokenRegex = "access.[tT]oken";

        /**
         * Retrieves the access token regex
         * @return string representing the access token regex
         */
        @Override
        public String getAccessTokenRegex() {
            // As in AbstractAdvancedAuthFlow, this private field shadows
            // AuthFlow.accessTokenRegex. It reaches authMap only through the explicit put in
            // populateAuthMap.
            return accessTokenRegex;
        }

        /**
         * Sets the access token regex
         * @param accessTokenRegex String representing the access token regex
         */
        @Override
        public void setAccessTokenRegex(String accessTokenRegex) {
            if (!OAuthUtil.isNull(accessTokenRegex)) {
                this.accessTokenRegex = accessTokenRegex;
            }
        }

        /** The refresh token regex */
        private String refreshTokenRegex = "refresh.[tT]oken";

        /**
         * Retrieves the refresh token regex
         * @return string representing the refresh token regex
         */
        public String getRefreshTokenRegex() {
            return refreshTokenRegex;
        }

        /**
         * Sets the refresh token regex
         * @param refreshTokenRegex String representing the refresh token regex
         */
        public void setRefreshTokenRegex(String refreshTokenRegex) {
            if (!OAuthUtil.isNull(refreshTokenRegex)) {
                this.refreshTokenRegex = refreshTokenRegex;
            }
        }

        /** The token type regex */
        private String tokenTypeRegex = "token.?[tT]ype";

        /**
         * Retrieves the token type regex
         * @return string representing the token type regex
         */
        public String getTokenTypeRegex() {
            return tokenTypeRegex;
        }

        /**
         * Sets the token type regex
         * @param tokenTypeRegex String representing the token type regex
         */
        public void setTokenTypeRegex(String tokenTypeRegex) {
            if (!OAuthUtil.isNull(tokenTypeRegex)) {
                this.tokenTypeRegex = tokenTypeRegex;
            }
        }

        /** The expires in regex */
        private String expiresInRegex = "expires_in";

        /**
         * Retrieves the expires in regex
         * @return string representing expires in regex
         */
        public String getExpiresInRegex() {
            return expiresInRegex;
        }

        /**
         * Sets the expires in regex
         * @param expiresInRegex String representing the expires in regex
         */
        public void setExpiresInRegex(String expiresInRegex) {
            if (!OAuthUtil.isNull(expiresInRegex)) {
                this.expiresInRegex = expiresInRegex;
            }
        }

        /** The access token usage */
        private String accessTokenUsage = "-H Authorization: ${token_type} ${access_token}";

        /**
         * Retrieves the access token usage for this Extensible Authorization Flow
         * @return string representing the access token usage
         */
        public String getAccessTokenUsage() {
            return accessTokenUsage;
        }

        /**
         * Sets the access token usage for this Extensible Authorization Flow
         * @param accessTokenUsage String representing the access token usage
         */
        public void setAccessTokenUsage(String accessTokenUsage) {
            if (!OAuthUtil.isNull(accessTokenUsage)) {
                this.accessTokenUsage = accessTokenUsage;
            }
        }

        /**
         * Adds the attributes associated with this Authorization Flow type to the
         * auth map using the security policy strings.
         */
        @Override
        public void populateAuthMap() {

            // add the base attributes
            super.populateAuthMap();

            // add user properties
            if (userProperties != null) {
                authMap.putAll(userProperties);
            }

            // add expected fields for token handling in system

            // access token regex
            authMap.put("$access_token",    accessTokenRegex);

            // refresh token regex
            authMap.put("$refresh_token",   refreshTokenRegex);

            // token type regex
            authMap.put("$token_type",      tokenTypeRegex);

            // expires in regex
            authMap.put("$expiry",          expiresInRegex);

            // access token usage
            authMap.put("accessTokenUsage", accessTokenUsage);
        }
    }

    /**
     * Returns the string representation of the security block
     * @return String representation of the security block for JSON
     */
    public String toJson() {
        // getAuthFlow() must return a flow before this is called, since every step below
        // dereferences it.
        StringBuffer authContextJSON = new StringBuffer();

        // The three header fields below always end with a comma. The object still closes correctly
        // because AuthFlow.populateAuthMap always puts "$access_token", so the loop has at least
        // one non-null key to write. Example for a client credentials flow:
        // {"SecurityPolicy":"OAUTH_CLIENT_CREDENTIALS","plugin_id":"p1","instance_id":"i1","oauth.client.id":"c1",...}
        authContextJSON.append("{");

        // append security policy
        authContextJSON.append("\"SecurityPolicy\":")
            .append("\""+ OAuthUtil.escapeSequence(getAuthFlow()
            .getSecurityPolicy()) + "\",");

        // append plugin
        authContextJSON.append("\"plugin_id\":")
            .append("\"" + OAuthUtil.escapeSequence(getAuthFlow()
                .getPluginId()) + "\",");

        // append instance
        authContextJSON.append("\"instance_id\":")
            .append("\"" + OAuthUtil.escapeSequence(getAuthFlow()
                    .getInstanceId()) + "\",");

        // populate auth flow map
        getAuthFlow().populateAuthMap();

        // loop through client security properties

        String key;
        String value;

        // Entries come out in HashMap iteration order, which depends on the keys' hashes and not
        // on the order populateAuthMap put them. A comma follows every entry except the last one
        // the iterator yields.
        for (Iterator<Map.Entry<String,String>> i 	=
            getAuthFlow().authMap.entrySet().iterator(); i.hasNext(); ) {

            Map.Entry<String,String>   entry = i.next();
            key                  			= entry.getKey();
            value                			= entry.getValue();

            // HashMap permits one null key, which can only enter through ExtensibleAuthFlow user
            // properties. Such an entry is not written.
            if (key != null) {
                // append comma unless this is the last element
                if (i.hasNext()) {
                    // Keys are appended as they are, and only values go through
                    // OAuthUtil.escapeSequence. Keys must therefore not contain quotes or
                    // backslashes, which matters for keys taken from ExtensibleAuthFlow user
                    // properties.
                    authContextJSON.append("\"" + key + "\":")
                        .append("\"" + OAuthUtil.escapeSequence(value)
                            + "\",");
                } else  {
                    authContextJSON.append("\"" + key + "\":")
                        .append("\"" + OAuthUtil.escapeSequence(value)
                            + "\"");
                }
            }
        }

        authContextJSON.append("}");

        return authContextJSON.toString();
    }

    /**
     * Retrieves the authorization flow for this context
     * @return the authorization flow
     */
    public AuthFlow getAuthFlow() {
        return authFlow;
    }

    /**
     * Sets the authorization flow for this context
     * @param authFlow the authFlow to set
     */
    public void setAuthFlow(AuthFlow authFlow) {
        // Replacing the flow does not reset a lookupId already cached by getLookupKey, so the key
        // can still belong to the previous flow's instance id.
        this.authFlow = authFlow;
    }

}

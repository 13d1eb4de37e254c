/*
 * Saves an AuthContext and its access token as JSON strings in a credential store map named
 * CSF_MAP, under the context's lookup key, and rebuilds the context from that map. store reads
 * whatever entries the key already holds, adds or replaces two entries for the context and the
 * token, and writes the whole map back. retrieve reads the map and passes it to
 * rebuildAuthContext, which parses the entries by key suffix and puts the token back on the
 * context's auth flow. Both reach the store through the CSF wrapper of the SecurityManager
 * singleton.
 */
package oracle.cloud.security.oauth.client.context.provider;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.adapter.common.security.oauth.AuthUtil;
import oracle.cloud.security.oauth.SecurityManager;
import oracle.cloud.security.oauth.client.AccessToken;
import oracle.cloud.security.oauth.client.context.AuthContext;
import oracle.cloud.security.oauth.client.util.OAuthUtil;
import oracle.tip.adapter.api.CredentialStoreFrameworkWrapper;

public class CsfStorageProvider implements StorageProvider{
        
        /**
         * Name of the credential map used by both store and retrieve; AUTH_CONTEXT and
         * ACCESS_TOKEN are the key suffixes that tell the two stored entries apart.
         */
        public static final String CSF_MAP="oracle.cloud.adapter"; 
        public static final String ACCESS_TOKEN="accessToken";
        public static final String AUTH_CONTEXT="authContext";
        
        protected Logger _soaLogger = Logger.getLogger("oracle.soa.adapter");
        
		@Override
        public void store(AuthContext context) throws Exception {
            String authContextJson = context.toJson();
            AccessToken at = context.getAuthFlow().getAccessToken();
            // An empty string is stored when the flow holds no token, so the accessToken entry is
            // written on every store.
            String accessTokenJSon = "";
            if (at != null ) { 
            	accessTokenJSon = context.getAuthFlow().getAccessToken().toJson();
            }
            
			String csfKey = context.getLookupKey();
			SecurityManager securityManager =
			                      SecurityManager.getInstance();
			CredentialStoreFrameworkWrapper csfWrapper =
			                      securityManager.getCsfWrapper();
			Map<String, String> credentialMap = null;
			// A failed read ends the store, so the entries the key holds are not overwritten.
			try {
			credentialMap = csfWrapper.getCSFCredentials(oracle.cloud.security.oauth.client.context.provider.CsfStorageProvider.CSF_MAP, csfKey);
			}catch(Exception e){
				AuthUtil.logError("[CsfStorageProvider] Cannot retrieve credential map. " + e.getMessage());
				throw e;
			}
			// If the credential map is not available, a new one is created.
			if (credentialMap == null) {
				AuthUtil.logDebug("[CsfStorageProvider] Credential map ["+ CsfStorageProvider.CSF_MAP +"] with key ["+ csfKey + "] not available. Creating new.");
				credentialMap = new HashMap<String, String>();
			}
			// Entry keys are the lookup key, a space and the suffix, so key conn1 gives conn1
			// authContext and conn1 accessToken; other entries already in the map are kept and
			// written back.
			credentialMap.put(csfKey + " " + oracle.cloud.security.oauth.client.context.provider.CsfStorageProvider.AUTH_CONTEXT, authContextJson);
			credentialMap.put(csfKey +" "+ oracle.cloud.security.oauth.client.context.provider.CsfStorageProvider.ACCESS_TOKEN, accessTokenJSon);
			if (credentialMap != null && credentialMap.size() > 0) {
				csfWrapper.storeCSFCredentials(oracle.cloud.security.oauth.client.context.provider.CsfStorageProvider.CSF_MAP, 
											   csfKey, credentialMap, false);
			} else {
				_soaLogger.log(Level.SEVERE, "[CsfStorageProvider] Failed to persist AuthContext in the CSF store.");
				throw new Exception("Failed to persist AuthContext in the CSF store.");
			}
			
	    }
        
        @Override
        public AuthContext retrieve(String csfKey) throws Exception {
        	AuthContext authContext = null; 
     		SecurityManager securityManager = SecurityManager.getInstance();
            CredentialStoreFrameworkWrapper csfWrapper = securityManager.getCsfWrapper();
            // A null or empty map leaves authContext null, which is returned after the warning
            // rather than thrown, so callers must handle null.
            Map<String,String> credentialsMap = csfWrapper.getCSFCredentials(oracle.cloud.security.oauth.client.context.provider.CsfStorageProvider.CSF_MAP, csfKey);
            if (credentialsMap != null && !credentialsMap.isEmpty()){
            	authContext = rebuildAuthContext(credentialsMap);
            }
            if (authContext == null) {
            	_soaLogger.log(Level.WARNING,"[CsfStorageProvider] Failed to retrieve AuthContext from the CSF store. This can be an error condition or the connection being used predates the authorization framework.");
            }
            return authContext; 
        }
        
        private AuthContext rebuildAuthContext(Map<String, String> persistedMap)
                throws Exception {
            AuthContext authContext = null;
            AccessToken accessToken = null;
            // Entries are matched by suffix only, so if the map holds several keys ending in the
            // same suffix, the one iterated last wins.
            for (String key : persistedMap.keySet()) {
                if (key.endsWith(oracle.cloud.security.oauth.client.context.provider.CsfStorageProvider.AUTH_CONTEXT)) {
                    String authContextJSONFormat = persistedMap.get(key);
                    authContext = OAuthUtil.getAuthContextFromJSON(authContextJSONFormat);
                }
                if (key.endsWith(oracle.cloud.security.oauth.client.context.provider.CsfStorageProvider.ACCESS_TOKEN)) {
                    String accessTokenJSONFormat = persistedMap.get(key);
                    // A token value that OAuthUtil.isNull rejects leaves accessToken null, so the
                    // context is returned without a token being set.
                    if (!OAuthUtil.isNull(accessTokenJSONFormat)){
                        accessToken = OAuthUtil.getAccessTokenFromJSON(accessTokenJSONFormat);
                    }
                }
            }
            // The token is attached only when both parses succeeded; a token without a context
            // entry is dropped and null is returned.
            if (authContext != null && accessToken != null){
                authContext.getAuthFlow().setAccessToken(accessToken);
            }
            return authContext;
        }
        

	}

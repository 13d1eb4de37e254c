/*
 * Offers two routes to an AuthTokenRequest. The fluent route starts with addAuthorizationURI,
 * which creates the request shared with the returned QToken; QToken adds query parameters and a
 * lookup ID, and build derives the correlation ID. parse instead reads the token URI from an
 * AuthContext's advanced three-legged flow and splits its query string into parameters.
 */
package oracle.cloud.security.oauth.client;

import java.net.URL;
import java.util.Map;
import java.util.logging.Level;

import oracle.cloud.connectivity.NVPair;
import oracle.cloud.security.oauth.client.context.AuthContext;
import oracle.cloud.security.oauth.client.util.OAuthUtil;

public class AuthTokenRequestBuilder {
    
    private AuthTokenRequest authTokenRequest;
    /**
     * An inner class, so it writes straight into the enclosing builder's authTokenRequest; using
     * it before addAuthorizationURI finds that field null.
     */
    public class QToken {
        public QToken(){
            OAuthUtil.log(Level.FINE, "Next stop: Add query params. ");
        }
        
        public QToken addQueryParam(String paramName, String paramValue){
            authTokenRequest.setQueryParam(paramName, paramValue);
            return this;
        }
        
        public QToken addLookupId(String paramValue){
            authTokenRequest.setLookupId(paramValue);
            return this;
        }
        
        /**
         * Each parameter whose value is ${state} needs a lookup ID set through addLookupId, or
         * else IllegalStateException is thrown; the correlation ID comes from that parameter name
         * and the lookup ID.
         */
        public AuthTokenRequest build() throws Exception{
            Map <String, String> queryParams = authTokenRequest.getQueryParams();
            
            AuthCorrelation authCorr;
            
            for (String paramName:queryParams.keySet()){
                if ("${state}".equals(queryParams.get(paramName))){
                    if (OAuthUtil.isNull(authTokenRequest.getLookupId())){
                        throw new IllegalStateException("Cannot build the authTokenRequest. In " +
                                "${state} is used then addStateValue api should be called with a non-empty value");
                    }
                    
                    authCorr = new AuthCorrelation(paramName,authTokenRequest.getLookupId());
                    authTokenRequest.setCorrelationId(authCorr.getCorrelationId());
                }
            }
            return authTokenRequest;
        }
    }
    /**
     * Each call replaces the builder's request, so QToken handles obtained earlier then add to the
     * new one.
     */
    public QToken addAuthorizationURI(String authUri){
        authTokenRequest = new AuthTokenRequest();
        authTokenRequest.setAuthTokenUri(authUri);
        
        return new QToken();
    }
    

    
    public AuthTokenRequest parse(AuthContext authContext) throws Exception{
        AuthTokenRequest tokenRequest = new AuthTokenRequest();
        
        // The cast throws ClassCastException when the context holds another type of flow.
        AuthContext.AdvancedThreeLegged authFlow = (AuthContext.AdvancedThreeLegged) authContext.getAuthFlow();
        String authUri = authFlow.getAuthTokenRequestCurl();
        
        try {
            
            URL url = new URL(authUri);
            String queryString = url.getQuery();
            if (!OAuthUtil.isNull(queryString)){
               for (NVPair nvPair:OAuthUtil.getQueryParamsAsList(queryString)){
                    tokenRequest.setQueryParam(nvPair.getName(), nvPair.getStringValue());
                    
                    if ("${state}".equals(nvPair.getStringValue())){
                        tokenRequest.setLookupId(authContext.getLookupKey());
                        AuthCorrelation authCorr = new AuthCorrelation(nvPair.getName(),authContext.getLookupKey());
                        tokenRequest.setCorrelationId(authCorr.getCorrelationId());
                    }
                }
               // Removes the query string and its '?': for "h/t?a=1", 7 - 3 - 1 = 3 keeps "h/t".
               authUri = authUri.substring(0,authUri.length()-queryString.length()-1); 
            }
            
            tokenRequest.setAuthTokenUri(authUri);
            return tokenRequest;
        } 
        catch (Exception e) {
            OAuthUtil.log(Level.SEVERE, "Error while building AuthTokenRequest. Auth token URI [" + 
                    authUri + "]");
            OAuthUtil.log (Level.SEVERE,"AuthTokenRequstBuilderError : " + e.getMessage());
            throw e;
        }
    }
}

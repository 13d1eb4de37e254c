/*
 * Holds a token endpoint URI, its query parameters, a lookup ID and the correlation ID derived
 * from them, plus optional FetchRules holding regexes. getAbsoluteAuthTokenUri rebuilds the URI
 * with its parameters and recomputes the correlation ID whenever a parameter's value is the
 * ${state} placeholder.
 */
package oracle.cloud.security.oauth.client;

import java.util.HashMap;
import java.util.Map;

public class AuthTokenRequest {
    String authTokenUri;
    FetchRules fetchRules;
    private String lookupId;
    private String correlationId;
    /**
     * Keys are unique, so setting the same name twice keeps the last value.
     */
    private Map <String, String> queryParams = new HashMap <String, String>();
    
    public String getAuthTokenUri (){
        return this.authTokenUri;
    }
    
    public void setLookupId (String state){
        this.lookupId = state;
    }
    
    public String getLookupId (){
        return lookupId;
    }
    public String getCorrelationId (){
        return correlationId;
    }

    public void setCorrelationId (String correlationId){
        this.correlationId = correlationId;
    }
    /**
     * Appends each parameter as name=value, joined by & without encoding and in HashMap order,
     * then drops the trailing &; base "u" with {a=1} gives "u?a=1". A ${state} value stays in the
     * URI as written, while correlationId is overwritten from that parameter name and lookupId,
     * which AuthCorrelation rejects when null.
     */
    public String getAbsoluteAuthTokenUri (){
        if (queryParams.isEmpty()){
            return this.authTokenUri;
        }
        
        StringBuilder absBuilder = new StringBuilder(this.authTokenUri);
        absBuilder.append("?");
        
        for (String paramName:queryParams.keySet()){
            if ("${state}".equals(queryParams.get(paramName))){
                AuthCorrelation authCorr = new AuthCorrelation(paramName,lookupId);
                correlationId = authCorr.getCorrelationId();
            }
            
            absBuilder.append(paramName).append("=").append(queryParams.get(paramName)).append("&");
        }
        absBuilder.deleteCharAt(absBuilder.length() - 1);
        return absBuilder.toString();
    }
    
    public void setAuthTokenUri(String authTokenUri){
        this.authTokenUri = authTokenUri;
    }
    
    public Map <String, String> getQueryParams(){
        return queryParams;
    }
    
    public void setQueryParam(String name, String value){
        this.queryParams.put(name, value);
    }
    
    
    public void validate() throws Exception{
    }
    
    public FetchRules addFetchRules(){
        this.fetchRules = new FetchRules();
        return this.fetchRules;
    }
    
    public FetchRules getFetchRules(){
        return this.fetchRules;
    }
    
    public static class FetchRules {
        public String  getAuthCodeRegex () {
            return authCodeRegex;
        }

        public FetchRules addAuthCodeRegex (String authCodeRegex) {
            // A null regex keeps the current value, initially "code"; addFlexRegex, by contrast,
            // stores null as given.
            if (authCodeRegex!=null){
                this.authCodeRegex = authCodeRegex;
            }
            return this;
        }

        public String  getFlexRegex () {
            return flexRegex;
        }

        public FetchRules addFlexRegex (String flexRegex) {
            this.flexRegex = flexRegex;
            return this;
        }

        private String flexRegex;
        private String authCodeRegex = "code";
    }
}

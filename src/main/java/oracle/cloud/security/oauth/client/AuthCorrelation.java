package oracle.cloud.security.oauth.client;

import java.nio.charset.StandardCharsets;

import oracle.cloud.security.oauth.client.util.OAuthUtil;

/**
 * Correlation between the state and the token endpoint invocation. Consists of a correlation ID
 * and a query parameter name. The ID is a base64 encoded of the combination of the query parameter
 * name and query parameter value. The query parameter value is the lookup key.
 */
public class AuthCorrelation {

    private String correlationParam;
    private String correlationValue;
    private String id;
    
    /**
     * Stores both parts, then throws IllegalArgumentException if either is rejected by
     * OAuthUtil.isNull. So every instance that is returned has an ID.
     */
    public AuthCorrelation(String paramName, String paramValue){
        this.correlationParam = paramName;
        this.correlationValue = paramValue;
        
        // the ID consists of a base64 encoding of paramName=paramValue
        if (OAuthUtil.isNull(paramName)||
                OAuthUtil.isNull(paramValue)){
            throw new IllegalArgumentException("query-param name [" + paramName +
                    "] & value [" + paramValue + 
                    "]. AuthCorrelation requires non-null params.");
        }
        // For name state and value abc, the text encoded as UTF-8 and then base64 is state=abc.
        this.id = 
                OAuthUtil.encodeBase64Binary(paramName + "=" + paramValue,
                        StandardCharsets.UTF_8);
    }
    
    /**
     * Instantiate from a base64 encoded string.
     * @param id
     * @throws IllegalArgumentException if the id cannot be decoded into correlation attributes
     */
    public static AuthCorrelation getInstance (String id){
        try {
            id = OAuthUtil.decodeBase64Binary(id,StandardCharsets.UTF_8);            
        } catch (Exception e) {
           // The message shows the undecoded input, because id is reassigned only when decoding
           // returns.
           throw new IllegalArgumentException("["+ id + "] is not a correlation attributes as it cannot be decoded.");
        } 
        if (OAuthUtil.isNull(id)){
            throw new IllegalArgumentException("Cannot retrieve the correlation attributes from the id [" + id  + "]");
        }
        // Splits at the first '=', so a value may contain '=' but a name cannot. For example,
        // a=b=c gives name a and value b=c.
        int index = id.indexOf("=");
        if (index == -1){
            throw new IllegalArgumentException("Cannot retrieve the correlation attributes from the decoded id [" + id  + "]");
        }
        String correlationParam = id.substring(0,index);
        String correlationValue = id.substring(index + 1);
        
        // Goes back through the constructor, so the null checks run again and the ID is rebuilt
        // from the split parts.
        return new AuthCorrelation(correlationParam,correlationValue);
    }
    
    public String getCorrelationValue (){
        return this.correlationValue;
    }
    
    public String getCorrelationParam (){
        return this.correlationParam;
    }
    
    public String getCorrelationId(){
        return this.id;
    }
    
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("correlation query param name : ")
        .append(this.correlationParam).append("\n");
        sb.append("correlation id or query param value : ")
        .append(getCorrelationId()).append("\n");
        sb.append("contain lookup key: ").append(this.correlationValue).append("\n");
        
        return sb.toString();
    }
}

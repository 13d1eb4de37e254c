/*
 * Maps a configuration key, matched case-insensitively, to a new validator, and chooses whether
 * the value is mandatory.
 */
package oracle.cloud.security.oauth.client;

public class AuthRequestValidatorFactory {
    
    public static AuthRequestValidator getValidator(String key){
        if ("AccessTokenUsage".equalsIgnoreCase(key)){
            return new AuthAccessTokenUsageValidator(false);
        }
        
        if ("accessTokenRequest".equalsIgnoreCase(key)){
            return new AuthHttpRequestValidator(true);
        }
        
        if ("refreshTokenRequest".equalsIgnoreCase(key)){
            return new AuthHttpRequestValidator(false);
        }
        
        if ("authRequest".equalsIgnoreCase(key)){
            return new AuthUriValidator(true);
        }
        
        // Any other key beginning with "$" gets an optional regex validator; this check is
        // case-sensitive and guards against null.
        if (key !=null && key.startsWith("$")){
            return new AuthRegexValidator(false);
        }
        
        // Unmatched keys, including null, yield null.
        return null;
    }
}

package oracle.cloud.security.oauth.client;

import java.net.URL;

import oracle.cloud.security.oauth.client.util.OAuthUtil;

/**
 * Errors that are specific to authroize request uri. Also note that errors raied in
 * AuthInterimTokenValidator or AuthHttpRequestValidator can also include erros listed
 * here.
 */
public class AuthUriValidator implements AuthRequestValidator {
    
    private static final String regex = "\\Q${\\E.*?}";
    private boolean required = false;
    
    public AuthUriValidator(){
    }
    
    public AuthUriValidator(boolean required){
        this.required = required;
    }
    
    @Override
    public void validate(String input) throws AuthValidationException {
       
        // Null input returns quietly unless required is set, in which case NULL_INPUT is thrown.
        if (OAuthUtil.isNull(input)){
            if (required){
                throw AuthValidationException.nullInputException();
            } 
            else{ 
               return;
            }   
        }
      
        // Placeholders are checked first, so an unknown ${...} reports UNKNWON_INTERIM_TOKEN
        // rather than MALFORMED_URL.
        AuthInterimTokenValidator interimTokenValidator = new AuthInterimTokenValidator(); 
        interimTokenValidator.validate(input);
        
        // interim tokens are replaced by a literal so that the rest can be checked as a URL
        String minusTokens = input.replaceAll(regex,"tempLit");
        try{
            // Only URL syntax is checked here. A missing or unknown protocol fails.
            new URL(minusTokens); 
        }
        catch (Exception e){
            AuthValidationException malformedUrlException = 
                    AuthValidationException.malformedURLException(input,e);
            // URL errors carry no position, so the offset is 0 and the fragment is the whole
            // input.
            malformedUrlException.setErrorOffset(0);
            malformedUrlException.setErrorFragment(input);

            throw malformedUrlException;            
        }
    }
}

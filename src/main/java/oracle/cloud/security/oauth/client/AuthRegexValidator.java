/*
 * Accepts text only if Pattern.compile succeeds on it, wrapping any failure as an INVALID_REGEX
 * AuthValidationException.
 */
package oracle.cloud.security.oauth.client;

import java.util.regex.Pattern;

import oracle.cloud.security.oauth.client.util.OAuthUtil;

/**
 * Errors that are specific to regex expressions.
 */
public class AuthRegexValidator implements AuthRequestValidator {

    private boolean required = false;
    
    public AuthRegexValidator(){
    }
    
    public AuthRegexValidator(boolean required){
        this.required = required;
    }
    
    @Override
    public void validate(String input) throws AuthValidationException {
        // Absent input is accepted unless the validator was built as required; by default it is
        // not required.
        if (OAuthUtil.isNull(input)){
            if (!required){
                return;
            }
            else{
                throw AuthValidationException.nullInputException();
            }
        }
        // Compiled only as a check; the resulting pattern is discarded.
        try{
            Pattern.compile(input);
        }
        catch (Exception e){
            throw AuthValidationException.regexException(input,e);
        }
    }
}

/*
 * Checks a curl-style token request: the text must begin with -X and not with curl.
 * OAuthUtil.getCurlTokens then splits it into options, each taking the next token as its value,
 * and a bare endpoint URI that AuthUriValidator checks. Failures surface as
 * AuthValidationException. During one validate call the instance keeps the current input and
 * whether -X was seen, for the helper methods to read.
 */
package oracle.cloud.security.oauth.client;

import java.util.Iterator;
import java.util.logging.Level;

import oracle.cloud.security.oauth.client.util.OAuthUtil;

/**
 * Validates an HTTP token request given in curl-like form (-X, -H, -d options and an endpoint URI).
 */
public class AuthHttpRequestValidator implements AuthRequestValidator{

    
    public AuthHttpRequestValidator (){
    }
    
    public AuthHttpRequestValidator (boolean required){
        this.required = required;
    }
    
    /**
     * When true, input that OAuthUtil.isNull reports, or the literal "NA", is rejected; when false
     * such input is accepted with no further checks.
     */
    private boolean required;
    /**
     * Lists five methods, but validateX accepts only the GET and POST names.
     */
    private enum  X {
        GET , PUT , POST , DELETE , PATCH
    }
    
    private String input = null;
    /**
     * Set by validateX when an -X or --request option is handled; validateIfXPresent reads it
     * after the token loop.
     */
    private boolean xPresent = false;
    
    @Override
    public void validate(String input) throws AuthValidationException {
        if(OAuthUtil.isNull(input) || "NA".equals(input)){
            if (required){
                throw AuthValidationException.nullInputException();
            }
            else{
                return;
            }
        }
        
        this.input = input;
        boolean missingTokenUri = true;
        
        if (input.toLowerCase().startsWith("curl")){
            throwInvalidFormatException("Cannot start with curl");
        }
        
        if (!input.startsWith("-X")){
            throwInvalidFormatException("Should start with -X");
        }
        
        AuthUriValidator authuriValidator; 
        
        Iterator<String> curlTokens = OAuthUtil.getCurlTokens(input);
        
        while(curlTokens.hasNext()){
            String token = curlTokens.next();

            // Any token starting with a dash is an option whose value is the next token; an
            // unknown option is rejected through unsupportedOptionException, which is given that
            // value.
            if (isOption(token)){
                if ("-X".equals(token) ||
                   "--request".equals(token)){
                    validateX(curlTokens.next());
                }
                else if ("-H".equals(token) || 
                        "--header".equals(token)){
                    validateH(curlTokens.next());
                }
                else if ("-d".equals(token) || 
                        "--data".equals(token)){
                    validateD(curlTokens.next());
                }
                else{
                    throw AuthValidationException.unsupportedOptionException(curlTokens.next());
                }
            }
            else{
                // A non-option token is taken as the endpoint URI: its quotes must balance, its
                // outer quotes are stripped, and the result must pass a required AuthUriValidator,
                // which also checks ${...} interim tokens.
                validateQuotes(token);
                authuriValidator = new AuthUriValidator(true);
                authuriValidator.validate(trim(token));
                missingTokenUri = false;
            }
        }
        
        validateIfXPresent();
        
        // Input with options but no bare token, for example "-X POST -H a:b", reaches here with
        // missingTokenUri still true and fails as MALFORMED_URL.
        if (missingTokenUri){
            throw AuthValidationException.malformedURLException(input,new IllegalArgumentException(
                    "Endpoint URI is required in : " + input));
        }
    }
    
    /**
     * The message set by the factory is replaced by msg alone, and the whole input becomes the
     * error fragment.
     */
    private void throwInvalidFormatException (String msg) throws AuthValidationException{
        AuthValidationException authValidationException =
                AuthValidationException.invalidHttpFormatException(msg);
        authValidationException.setErrorFragment(this.input);
        authValidationException.setErrorMessage(msg);
        authValidationException.setErrorType(AuthErrorType.HTTP_INVALID_FORMAT);
        throw authValidationException;
    }
    
    private void validateIfXPresent() throws AuthValidationException{
        if (xPresent){
            return;
        }
        throwInvalidFormatException("-X is missing in the expression");
    }
    private void validateQuotes(String string) throws AuthValidationException {
        // Exclusive or flags a quote at exactly one end: "'abc" fails, while "'abc'" and "abc"
        // pass. The reported offset is the first occurrence of the token in the input.
        if (string.startsWith("'")^string.endsWith("'")){
            AuthValidationException authValidationException =
                        AuthValidationException.missingQuotesException();
            authValidationException.setErrorOffset(input.indexOf(string));
            authValidationException.setErrorFragment(string);
            throw authValidationException;
        }
    }
    
    
    private void validateD(String next) throws AuthValidationException {
    }
    
    private void validateH(String next) throws AuthValidationException {
        if (OAuthUtil.isNull(next)) {
            throw AuthValidationException.nullInputException();
        }
        
        if (next.indexOf(":")==-1){
            throwInvalidFormatException("Missing :");
        }
    }
    
    private void validateX(String next) throws AuthValidationException {
        xPresent = true;
        validateQuotes(next);
        if (OAuthUtil.isNull(next)) {
            throw AuthValidationException.nullInputException();
        }
        // Comparison is exact and case-sensitive, so "post" or PUT is rejected as an unsupported
        // option.
        if (!next.equals(X.GET.name()) && !next.equals(X.POST.name())) {
            throw AuthValidationException.unsupportedOptionException(next);
        }
    }
    
    private String trim (String token){
        // Strips one character from each end when the token opens with a quote, so "'abc'" becomes
        // "abc"; it relies on validateQuotes having already confirmed the closing quote.
        if (token.length() > 1 && token.startsWith("'")){
            token = token.substring(1, token.length()-1);
            OAuthUtil.log(Level.FINE, "Trimmed token URI : " + token);
        }
        
        return token;
    }
    
    private boolean isOption (String item){
        return item.startsWith("-");
    }
}

/*
 * Checked exception carrying structured validation details: an AuthErrorType, a message, a
 * character offset into the input, the offending fragment and suggested fix text. Static factories
 * set the type, message and fix for each kind of error, and callers then add the offset and
 * fragment through setters before throwing. toString and getPrintableError render the fields as
 * JSON-like text for display.
 */
package oracle.cloud.security.oauth.client;

/**
 * No message is passed to the superclass constructor, so the inherited getMessage returns null;
 * the details live only in these fields.
 */
public class AuthValidationException extends Exception {

    
    private AuthErrorType errorType;
    private String errorMessage;
    /**
     * Zero unless set; the int default and nullInputException both give 0, and validators set it
     * to where the problem begins in the input.
     */
    private int errorOffset;
    /**
     * Text around the problem as chosen by the thrower, such as the whole input or the rest of it
     * from the error offset.
     */
    private String errorFragment;
    private String suggestedFix;
    
    /**
     * Type and fix come from UNKNWON_INTERIM_TOKEN; the thrower adds the offset and fragment of
     * the unknown placeholder.
     */
    public static AuthValidationException unknownInterimTokenException 
        (String invalidToken){
        
        AuthValidationException authValidationError = new AuthValidationException();
        authValidationError.setErrorType(AuthErrorType.UNKNWON_INTERIM_TOKEN);
        authValidationError.setErrorMessage("Undefined interim token.");
        authValidationError.setSuggestedFix(AuthErrorType.UNKNWON_INTERIM_TOKEN.getSuggestedFix());
        
        return authValidationError;
    }
    
    /**
     * Typed INVALID_USAGE, like headerFormatException, which differs only in message wording; here
     * the bad text is appended to the message.
     */
    public static AuthValidationException invalidFormatException
    (String invalidToken){
        
        AuthValidationException authValidationError = new AuthValidationException();
        authValidationError.setErrorType(AuthErrorType.INVALID_USAGE);
        authValidationError.setErrorMessage("Token not in correct format " + invalidToken);
        authValidationError.setSuggestedFix(AuthErrorType.INVALID_USAGE.getSuggestedFix());
        
        return authValidationError;
    }
    
    /**
     * AuthHttpRequestValidator replaces this message with its own text after creating the
     * exception.
     */
    public static AuthValidationException invalidHttpFormatException
    (String invalidToken){
        
        AuthValidationException authValidationError = new AuthValidationException();
        authValidationError.setErrorType(AuthErrorType.HTTP_INVALID_FORMAT);
        authValidationError.setErrorMessage("Token not in correct format " + invalidToken);
        authValidationError.setSuggestedFix(AuthErrorType.HTTP_INVALID_FORMAT.getSuggestedFix());
        
        return authValidationError;
    }
    
    /**
     * The message reads "Malformed Http URL. " followed by the cause's message text.
     */
    public static AuthValidationException malformedURLException
    (String invalidToken, Exception ex){
        
        AuthValidationException authValidationError = new AuthValidationException();
        authValidationError.setErrorType(AuthErrorType.MALFORMED_URL);
        authValidationError.setErrorMessage("Malformed Http URL. " + ex.getMessage());
        authValidationError.setSuggestedFix(AuthErrorType.MALFORMED_URL.getSuggestedFix());
        
        return authValidationError;
    }
    
    /**
     * The message names the rejected value, for example "Unsupported operation. PUT is not a valid
     * option".
     */
    public static AuthValidationException unsupportedOptionException
    (String invalidToken){
        
        AuthValidationException authValidationError = new AuthValidationException();
        authValidationError.setErrorType(AuthErrorType.UNSUPPORTED_OP);
        authValidationError.setErrorMessage("Unsupported operation. " + invalidToken + " is not a valid option");
        authValidationError.setSuggestedFix(AuthErrorType.UNSUPPORTED_OP.getSuggestedFix());
        
        return authValidationError;
    }
    
    public static AuthValidationException headerFormatException
    (String format){
        
        AuthValidationException authValidationError = new AuthValidationException();
        authValidationError.setErrorType(AuthErrorType.INVALID_USAGE);
        authValidationError.setErrorMessage(format +" is not correct.");
        authValidationError.setSuggestedFix(AuthErrorType.INVALID_USAGE.getSuggestedFix());
        
        return authValidationError;
    }
    
    /**
     * The only factory that sets the offset explicitly, to 0, marking the start of the input.
     */
    public static AuthValidationException nullInputException
    (){
        
        AuthValidationException authValidationError = new AuthValidationException();
        authValidationError.setErrorType(AuthErrorType.NULL_INPUT);
        authValidationError.setErrorMessage("The input is null.");
        authValidationError.setErrorOffset(0);
        authValidationError.setSuggestedFix(AuthErrorType.NULL_INPUT.getSuggestedFix());
        
        return authValidationError;
    }
    
    /**
     * The compiler's message, for example from a PatternSyntaxException, is appended directly
     * after the fixed sentence with no separator.
     */
    public static AuthValidationException regexException
    (String invalidRegex,Exception e){
        
        AuthValidationException authValidationError = new AuthValidationException();
        authValidationError.setErrorType(AuthErrorType.INVALID_REGEX);
        authValidationError.setErrorMessage
        ("The given regular expression is cannot be compiled." + e.getMessage());
        authValidationError.setSuggestedFix(AuthErrorType.INVALID_REGEX.getSuggestedFix());
        
        return authValidationError;
    }
    
    /**
     * Carries no offset or fragment; validateQuotes sets both before throwing.
     */
    public static AuthValidationException missingQuotesException(){
        AuthValidationException authValidationError = new AuthValidationException();
        authValidationError.setErrorType(AuthErrorType.MISSING_QUOTE);
        
        authValidationError.setErrorMessage("It seems a begin quote doesn't have"
                + " a corresponding end quote in the token request.");
        authValidationError.setSuggestedFix(AuthErrorType.MISSING_QUOTE.getSuggestedFix());
        
        return authValidationError;
    }
    
    public AuthErrorType getErrorType(){
        return this.errorType;
    }
    
    public void setErrorType(AuthErrorType errorType){
        this.errorType = errorType;
    }
    
    public String getErrorMessage(){
        return this.errorMessage;
    }
    
    public void setErrorMessage(String errorMessage){
        this.errorMessage = errorMessage;
    }
    
    public int getErrorOffset(){
        return this.errorOffset;
    }
    
    public void setErrorOffset(int index){
        this.errorOffset = index;
    }
    
    public String getErrorFragment(){
        return this.errorFragment;
    }
    
    public void setErrorFragment (String errorFragment){
        this.errorFragment = errorFragment;
    }
    
    public String getSuggestedFix (){
       return this.suggestedFix;
    }
    
    public void setSuggestedFix(String suggestedFix){
        this.suggestedFix = suggestedFix;
    }
    
    /**
     * Produces {"authorizationValidationError" : {"errorType" : ..., "errorMessage" : ...,
     * "errorOffset" : ..., "suggestedFix" : ...}}, with the values inserted unquoted and the
     * fragment left out; errorType prints as the enum constant name.
     */
    @Override
    public String toString(){
        StringBuilder errBuilder = new StringBuilder();
        
        errBuilder.append("{").append("\"").append("authorizationValidationError").append("\"").append(" : ").append("{").
        append("\"").append("errorType").append("\"").append(" : ").append(this.errorType).append(",").
        append("\"").append("errorMessage").append("\"").append(" : ").append(this.errorMessage).append(",").
        append("\"").append("errorOffset").append("\"").append(" : ").append(this.errorOffset).append(",").
        append("\"").append("suggestedFix").append("\"").append(" : ").append(this.suggestedFix).append("}").append("}");
        
        return errBuilder.toString();
    }
    
    /**
     * Same type, message and fix fields as toString, without the outer wrapper, braces or offset.
     */
    public String getPrintableError(){
        StringBuilder errBuilder = new StringBuilder();
        
        errBuilder.append("\"").append("errorType").append("\"").append(" : ").append(this.errorType).append(",").
        append("\"").append("errorMessage").append("\"").append(" : ").append(this.errorMessage).append(",").
        append("\"").append("suggestedFix").append("\"").append(" : ").append(this.suggestedFix);
        
        return errBuilder.toString();
    }
}

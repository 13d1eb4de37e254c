/*
 * Fixed catalogue of validation error kinds, each pairing a code string with advice for the user.
 * AuthValidationException's factory methods copy the advice into the exception through
 * getSuggestedFix, and validators such as the HTTP request validator also set a constant directly
 * with setErrorType.
 */
package oracle.cloud.security.oauth.client;

public enum AuthErrorType {
    /**
     * The code string repeats the constant name exactly, spelling included, so getErrorType
     * returns the same text as name().
     */
    UNKNWON_INTERIM_TOKEN("UNKNWON_INTERIM_TOKEN","Please check the adapter documentation and ensure that the given interim token is defined. "
            + "Defined tokens should be one of : ${auth_code},${access_token},${refresh_token},${token_type},${redirect_uri},${api-key}"),
    MALFORMED_URL("MALFORMED_URL","Please ensure the provided http(s) URL is well formed."),
    NULL_INPUT("NULL_INPUT","Please ensure that a non-null valid value is provided."),
    INVALID_REGEX("INVALID_REGEX","Please ensure that the provied value is a valid java regular expression."),
    MISSING_QUOTE("MISSING_QUOTE","Please ensure that quoted data is enclosed within proper quotes."),
    UNSUPPORTED_OP("UNSUPPORTED_OP","The given operation is not supported. Only GET and POST are supported."),
    INVALID_USAGE("INVALID_USAGE","Please ensure that access token usage is defined as one of: -H header_name: header_value "
            + "    or" + "      ?query_param_name: query_param_value"),
    INVALID_FORMAT("INVALID_FORMAT", "Please ensure that the text is specified in the correct format"),
    HTTP_INVALID_FORMAT("HTTP_INVALID_FORMAT","Please ensure that the text is specified in following format : -X <method> -H <headers>  -d <string data> <uri>?<query_params>");
    
    /**
     * Both fields are final and set once by the constructor, so each constant's text cannot change
     * at runtime.
     */
    private final String errorType;
    private final String suggestedFix;
    
    public String getErrorType() {
        return this.errorType;
    }

    public String getSuggestedFix() {
        return this.suggestedFix;
    }
    
    AuthErrorType(String errorType, String suggestedFix) {
        this.errorType = errorType;
        this.suggestedFix = suggestedFix;
    }
}

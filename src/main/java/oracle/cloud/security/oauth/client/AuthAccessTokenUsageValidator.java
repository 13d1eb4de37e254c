/*
 * Checks the text that says how an access token is sent on later calls: either a header given with
 * -H or --header, or a single query parameter beginning with '?'. The value parts are checked by
 * AuthInterimTokenValidator. validate splits the input into cURL tokens and walks through them,
 * handing the iterator to validateH when it meets a header flag. Every failure raises
 * AuthValidationException with the whole input as its fragment and INVALID_USAGE as its type.
 */
package oracle.cloud.security.oauth.client;

import java.util.Iterator;

import oracle.cloud.connectivity.l10n.ConnectivityResourceBundle;
import oracle.cloud.security.oauth.client.util.OAuthUtil;

/**
 * Validator to validate access token usage.
 */
public class AuthAccessTokenUsageValidator implements AuthRequestValidator {

	
	/**
	 * Set by validate and read by throwInvalidFormatException to fill in the error fragment.
	 */
	private String input;
	/**
	 * False with the default constructor, so null or empty input then passes without checks.
	 */
	private boolean required;
	
	/**
	 * Default constructor.
	 */
	public AuthAccessTokenUsageValidator(){
		
	}
	
	/**
	 * @param required - flag to mark is the field is mandatory or not
	 */
	public AuthAccessTokenUsageValidator(boolean required){
		this.required = required;
	}
	
	/**
	 * Validates access token usage request.
	 * @param input String containing access token usage to be validated.,
	 */
	@Override
	public void validate(String input) throws AuthValidationException {
		if(OAuthUtil.isNull(input)){
			if(required){
				throw AuthValidationException.nullInputException();
			} else{
				return;
			}
		}
			
		this.input = input;
		
		// A leading single or double quote is rejected before tokenizing.
		if(isQuote(input.charAt(0))){
			throwInvalidFormatException(ConnectivityResourceBundle.getString("auth.access.invalid.usage"));
		}
		
		Iterator<String> curlTokens = OAuthUtil.getCurlTokens(input);
		
		while(curlTokens.hasNext()){
			String token = curlTokens.next();
			// Each token must begin with -H, --header or '?'. The prefix check lets a token such
			// as '-Hx' through, but only an exact -H or --header triggers header validation.
			if(!token.startsWith("-H") 
					&& !token.startsWith("?")
					&& !token.startsWith("--header")){
				throwInvalidFormatException("Invalid format. Correct format is " + AuthConstants.DEFAULT.ACCESS_TOKEN_USAGE + " or ?token=${access_token}");
			}
			if("-H".equals(token) || "--header".equals(token)){
				validateH(curlTokens);
			}
			// Example: '?token=${access_token}' contains '=' and no '&', so it splits into 'token'
			// and '${access_token}', and the second part goes to the interim token validator.
			// '?token=' splits into a single part, because split drops the trailing empty string,
			// so it fails.
			if(token.startsWith("?")){
				if(token.indexOf("=") == -1){
					throwInvalidFormatException("Missing '=' in query string");
				}
				if(token.indexOf("&") != -1){
					throwInvalidFormatException("Only a single query parameter is allowed.");
				}
				AuthInterimTokenValidator interimTokenValidator = new AuthInterimTokenValidator();
				String[] query = token.split("=");
				if(query.length < 2){
					throwInvalidFormatException("Missing value in query string");
				}
				interimTokenValidator.validate(query[1]);
			}
		}
	}

	private void validateHq(Iterator<String> curlTokens) throws AuthValidationException{
			String next = curlTokens.next(); //Authorization: or $Key
			if(OAuthUtil.isNull(next)){
				throw AuthValidationException.nullInputException();
			}
			if(next.indexOf(":") == -1){
				if(curlTokens.hasNext()){
					String nextToken = curlTokens.next();
					if(!nextToken.equals(":")){
						throwInvalidFormatException("Missing ':'");
					}
				}
			} // else - ':' is present. 
			if(curlTokens.hasNext()){
				AuthInterimTokenValidator interimTokenValidator = new AuthInterimTokenValidator();
				while(curlTokens.hasNext()){
					String token = curlTokens.next();
					interimTokenValidator.validate(token);
				}
			} else{
				throwInvalidFormatException("Missing header values (tokens)");
			}
	}

	private void validateH(Iterator<String> curlTokens) throws AuthValidationException{
		AuthInterimTokenValidator interimTokenValidator = new AuthInterimTokenValidator();
		if(!curlTokens.hasNext()){
			throwInvalidFormatException("Missing header");
		}
		String next = curlTokens.next();
		if(OAuthUtil.isNull(next)){
			throw AuthValidationException.nullInputException();
		}
		if(next.indexOf(":") == -1 || !next.contains(" ")){
			//Header given as separate tokens, e.g. "Authorization:", "Bearer", "${api-key}"
		} else{
			//Whole header in one token, e.g. "Authorization: Bearer ${api-key}"
			if(curlTokens.hasNext()){
				throwInvalidFormatException("Only a single header is allowed in the access token usage.");
			} 
			// The one-token header is split again so that the checks below apply to its parts.
			curlTokens = OAuthUtil.getCurlTokens(next);
			next = curlTokens.next();
		}
		
		// Example: 'Authorization:' must be followed by more tokens, while
		// 'Authorization:${access_token}' has the text after its first colon validated. Any tokens
		// left are then validated one by one, so the caller's loop ends after this call.
		if(next.indexOf(":") == -1){
			throwInvalidFormatException("Missing ':'");
		} else{
			if(next.endsWith(":")){
				if(!curlTokens.hasNext()){
					throwInvalidFormatException("Missing header values (tokens)");
				}
			} else{
				String nextToken = next.substring(next.indexOf(":") + 1);
				interimTokenValidator.validate(nextToken);
			}
		}
		while(curlTokens.hasNext()){
			String token = curlTokens.next();
			interimTokenValidator.validate(token);
		}
	}

	/**
	 * Always throws. The message and type are set on the exception built from the stored input.
	 */
	private void throwInvalidFormatException(String msg) throws AuthValidationException {
		AuthValidationException authValidationException = AuthValidationException.invalidFormatException(input);
		authValidationException.setErrorFragment(input);
		authValidationException.setErrorMessage(msg);
		authValidationException.setErrorType(AuthErrorType.INVALID_USAGE);
		throw authValidationException;
	}
	
	private boolean isQuote(char c){
		return (c == '\'' || c == '\"');
	}
}

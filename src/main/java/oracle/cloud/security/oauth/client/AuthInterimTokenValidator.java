/*
 * Scans input for ${...} placeholders and throws UNKNWON_INTERIM_TOKEN for the first one that is
 * not in a fixed set of seven names.
 */
package oracle.cloud.security.oauth.client;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Errors that are specific to interim tokens (${...} placeholders).
 */
public class AuthInterimTokenValidator implements AuthRequestValidator {

    private static Set<String> interimTokens = new HashSet<String>() {
        {
            add("${auth_code}");
            add("${access_token}");
            add("${redirect_uri}");
            add("${refresh_token}");
            add("${token_type}");
            add("${api-key}");
            add("${state}");
        }
    };
    /**
     * Matches the literal "${" and then the shortest run up to the next "}"; in "a${x}b${state}"
     * the first match is "${x}", which fails.
     */
    private static final String regex = "\\Q${\\E.*?}";

    @Override
    public void validate(String input) throws AuthValidationException {
       
        // The pattern is recompiled on every call.
        Pattern p = Pattern.compile(regex);
        Matcher matcher = p.matcher(input);

        String itoken = null;

        while (matcher.find()) {
            itoken = matcher.group(0);
            if (!interimTokens.contains(itoken)) {
                AuthValidationException unknownInterimTokenException = 
                        AuthValidationException.unknownInterimTokenException(itoken);
                unknownInterimTokenException.setErrorOffset(matcher.start());
                // The offset is the match start; the fragment runs from there to the end of the
                // input, not just the token.
                unknownInterimTokenException.setErrorFragment(input.substring(matcher.start()));
                throw unknownInterimTokenException;
            }
        }
    }

}

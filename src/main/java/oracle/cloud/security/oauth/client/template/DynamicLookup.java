/*
 * Holds a shared, mutable list with one compiled pattern that matches HTTPS token endpoint URLs
 * under the ms_oauth oauth2 endpoints path.
 */
package oracle.cloud.security.oauth.client.template;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class DynamicLookup {
	public static final List<Pattern> PATTERNS = new ArrayList<Pattern>() {
		{
			add(Pattern.compile("https://.*.idp.example/ms_oauth/oauth2/endpoints/.*/tokens"));
		}
	};
}

/*
 * Replaces a value that starts with '$' by the property it names, then repeats on the result until
 * it no longer names a known property.
 */
package oracle.cloud.security.oauth.client.template.generic;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Resolver {
    private final Properties properties;

    public Resolver(Properties properties) {
        this.properties = properties;
    }

    public String resolve(String data) {
        if (data == null || data.isEmpty()) {
            return data;
        }
        // Example: with a=$b and b=x, "$$a" normalizes to a and gives "$b", then x. Unknown keys
        // and text without a leading '$' come back unchanged.
        if (data.startsWith("$")) {
            String key = normalize(data);
            if (properties.containsKey(key)) {
                data = properties.getProperty(normalize(data));
                return resolve(data);
            }
        }
        return data;
    }

    // Strips leading '$' characters and any {variable} wrapping to get the property key
    private String normalize(String data) {
        if (data.startsWith("$")) {
            return normalize(data.substring(1));
        }
        // Only the first {...} group counts and the text around it is dropped, so "${host}/a"
        // looks up host and returns only its value.
        Pattern pattern = Pattern.compile("\\{(.*?)}");
        Matcher matcher = pattern.matcher(data);
        if (matcher.find()) {
            return normalize(matcher.group(1));
        }

        return data;
    }
}

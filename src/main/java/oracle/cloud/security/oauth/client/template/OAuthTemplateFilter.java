/*
 * getValue returns an empty string for keys in transientKeys and the given value for any other
 * key. Matching is exact and case-sensitive, so scope with value read gives an empty string, while
 * Scope with read gives read.
 */
package oracle.cloud.security.oauth.client.template;

import java.util.HashSet;
import java.util.Set;

public class OAuthTemplateFilter {
  private Set<String> allowedKeys = new HashSet<String>() {{
    add("grant_type");
    add("content-type");
    add("Content-type");
    add("response_type");
  }};
  private Set<String> interimTokens = new HashSet<String>() {{
    add("${auth_code}");
    add("${access_token}");
    add("${refresh_token}");
    add("${token_type}");
    add("${redirect_uri}");
  }};
  private Set<String> transientKeys = new HashSet<String>() {{
      add("client_id");
      add("client_secret");
      add("scope");
      add("Authorization");
  }};
  
   public String getValue(String key, String value) {
     if (transientKeys.contains(key))
       return "";
     
     return value;
   }
}

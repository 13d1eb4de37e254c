/*
 * Supplies a username and password for basic authentication, taken from an in-memory backup map
 * or, failing that, from the credential store framework under a map and key. The constructor
 * resolves credentials once and caches them in credentialMap, and the accessors read that cache.
 * Only the four-argument constructor accepts a csfWrapper. The others pass null, so their
 * credentials can come only from the backup map.
 */
package oracle.cloud.security.oauth.connectors;

import java.util.HashMap;
import java.util.Map;

import oracle.cloud.adapter.common.security.oauth.AuthUtil;
import oracle.tip.adapter.api.CredentialStoreFrameworkWrapper;

public class BasicAuthenticationManager {
  public static final String USERNAME_PROPERTY = "username";
  public static final String PASSWORD_PROPERTY = "password";
  private static final String DEFAULT_CSF_MAP = "SOA";

  private String csfKey;
  private String csfMap;
  private Map<String, String> backupStore;
  private CredentialStoreFrameworkWrapper csfWrapper;
  private Map<String, String> credentialMap;

  public BasicAuthenticationManager(String csfKey, String csfMap) {
    this(csfKey, csfMap, null);
  }

  public BasicAuthenticationManager(String csfKey, String csfMap,
                                    Map<String, String> backupStore) {
    this(null, csfKey, csfMap, backupStore);
  }

  public BasicAuthenticationManager(CredentialStoreFrameworkWrapper csfWrapper,
                                    String csfKey, String csfMap,
                                    Map<String, String> backupStore) {
    this.csfWrapper = csfWrapper;
    // A null map name falls back to "SOA", so getCredentialStoreName never returns null.
    this.csfMap = (csfMap != null ? csfMap : BasicAuthenticationManager.DEFAULT_CSF_MAP);
    this.backupStore = backupStore;
    this.csfKey = csfKey;
    AuthUtil.logDebug(
      "[BasicAuthenticationManager]csfMap = " + csfMap);
    AuthUtil.logDebug(
      "[BasicAuthenticationManager]csfKey = " + AuthUtil.mask(csfKey));
    // Calling this here fills the cache during construction, so later getUsername or getPassword
    // calls normally do no lookup.
    Map<String, String> authenticationProperties = getAuthenticationProperties();
    AuthUtil.logDebug("[BasicAuthenticationManager]Credentials:");
    AuthUtil.logDebug(authenticationProperties);
  }

  public String getCredentialStoreKey() {
    return this.csfKey;
  }

  public String getCredentialStoreName() {
    return this.csfMap;
  }


  public Map<String, String> getAuthenticationProperties() {
    if (this.credentialMap == null) {
      this.credentialMap = new HashMap<String, String>();
      String username;
      String password;
      // The backup map wins only when it holds both entries. A map of {username=u} alone adds
      // nothing, and the store lookup is tried instead.
      if (this.backupStore != null) {
        username = this.backupStore.get(USERNAME_PROPERTY);
        password = this.backupStore.get(PASSWORD_PROPERTY);
        if (username != null && password != null) {
          this.credentialMap.put(USERNAME_PROPERTY, username);
          this.credentialMap.put(PASSWORD_PROPERTY, password);
        }
      }
      // The store is consulted only when the backup gave nothing and the wrapper, map name and key
      // are all set.
      if (this.csfMap != null && this.csfKey != null &&
          this.credentialMap.size() == 0 && this.csfWrapper != null) {
        this.credentialMap = getCSFCredentials();
      }
    }
    // A failed store lookup leaves credentialMap null, so the next call tries again. Callers then
    // get a fresh empty map rather than null.
    return this.credentialMap != null ? this.credentialMap : new HashMap<String, String>();
  }

  private Map< String, String> getCSFCredentials() {
    Map<String, String> map = null;
    try {
      map = csfWrapper.getCSFCredentials(this.csfMap, this.csfKey);
    } catch (Exception e) {
      // Any lookup failure is printed and turned into a null result.
      e.printStackTrace();
    }
    return map;
  }

  public String getUsername() {
    Map<String, String> credentials = getAuthenticationProperties();
    // Returns null when no username was found.
    return credentials.get(USERNAME_PROPERTY);
  }

  public String getPassword() {
    Map<String, String> credentials = getAuthenticationProperties();
    return credentials.get(PASSWORD_PROPERTY);
  }
}

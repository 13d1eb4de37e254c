/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.tip.adapter.fw.security;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.tip.adapter.api.CredentialStoreFrameworkWrapper;

/**
 * The credential store: one store for the whole JVM, held in memory, so every instance of this
 * class sees the same entries. Entries are keyed by map name and key.
 */
public class CredentialStoreFrameworkWrapperImpl implements CredentialStoreFrameworkWrapper {

  private static final Logger logger = Logger.getLogger(CredentialStoreFrameworkWrapperImpl.class.getName());

  private static final Map<String, Map<String, String>> store = new ConcurrentHashMap<String, Map<String, String>>();

  public CredentialStoreFrameworkWrapperImpl() {
    super();
  }

  @Override
  public Map<String, String> getCSFCredentials(String map, String key) {
    Map<String, String> credentials = store.get(storeKey(map, key));
    return credentials == null ? new HashMap<String, String>() : new HashMap<String, String>(credentials);
  }

  @Override
  public void storeCSFCredentials(String map, String key, Map<String, String> credentials, boolean flag) {
    store.put(storeKey(map, key), new HashMap<String, String>(credentials));
    logger.log(Level.FINE, "Stored credentials of key {0} in map {1}", new Object[] { key, map });
  }

  @Override
  public void deleteCSFCredentials(String map, String key) {
    store.remove(storeKey(map, key));
    logger.log(Level.FINE, "Deleted credentials of key {0} in map {1}", new Object[] { key, map });
  }

  private static String storeKey(String map, String key) {
    return map + "\u0000" + key;
  }
}

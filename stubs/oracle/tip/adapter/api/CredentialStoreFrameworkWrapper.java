/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.tip.adapter.api;

import java.util.Map;

/**
 * Reads and writes credential entries kept under a map name and a key.
 */
public interface CredentialStoreFrameworkWrapper {

  /**
   * Returns a mutable copy of the entries kept under (map, key); empty when there are none.
   */
  Map<String, String> getCSFCredentials(String map, String key);

  /**
   * Keeps the given entries under (map, key), replacing what was kept there. The flag is taken as
   * the callers pass it and does not change how the entries are kept.
   */
  void storeCSFCredentials(String map, String key, Map<String, String> credentials, boolean flag);

  /**
   * Removes the entries kept under (map, key); a later read answers as for an absent key.
   */
  void deleteCSFCredentials(String map, String key);
}

package oracle.cloud.connectivity.services;

import java.util.Properties;

import oracle.cloud.connectivity.SecurityPolicy;

/**
 * Keeps the secret properties of connections and agents, by credential map and key.
 */
public interface CredentialStoreService {

  /**
   * @param map the credential map, e.g. "oracle.cloud.adapter"
   * @param key the key within the map
   * @param policy the security policy of the credentials
   * @return the stored credentials, or null when nothing is stored under the key
   * @throws ConnectivityServiceException if the store cannot be read
   */
  public Properties getCredentials(String map, String key, SecurityPolicy policy) throws ConnectivityServiceException;

  /**
   * Stores the credentials under the key, replacing what was stored there.
   *
   * @param map the credential map
   * @param key the key within the map
   * @param credentials the credentials
   * @param policy the security policy of the credentials
   * @throws ConnectivityServiceException if the store cannot be written
   */
  public void setCredentials(String map, String key, Properties credentials,
                             SecurityPolicy policy) throws ConnectivityServiceException;

  /**
   * Removes the credentials stored under the key.
   *
   * @param map the credential map
   * @param key the key within the map
   * @throws ConnectivityServiceException if the store cannot be written
   */
  public void deleteCredentials(String map, String key) throws ConnectivityServiceException;
}

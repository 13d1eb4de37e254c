package oracle.cloud.security.oauth.client.context.provider;

import oracle.cloud.security.oauth.client.context.AuthContext;

/**
 * Keeps auth contexts, with their access tokens, under their lookup keys. CsfStorageProvider
 * keeps them in the credential store.
 */
public interface StorageProvider {

  void store(AuthContext context) throws Exception;

  /**
   * Returns null when nothing is stored under the key.
   */
  AuthContext retrieve(String lookupKey) throws Exception;
}

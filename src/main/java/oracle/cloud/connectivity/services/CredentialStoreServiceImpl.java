package oracle.cloud.connectivity.services;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.cloud.connectivity.SecurityPolicy;
import oracle.tip.adapter.api.CredentialStoreFrameworkWrapper;
import oracle.tip.adapter.fw.security.CredentialStoreFrameworkWrapperImpl;

/**
 * Reads and writes credentials through the credential store framework, the same store the OAuth
 * servlets and the agent artifacts read. The security policy does not change how the credentials
 * are kept: they are kept as string properties.
 */
public class CredentialStoreServiceImpl implements CredentialStoreService {

  private CredentialStoreFrameworkWrapper csfWrapper = new CredentialStoreFrameworkWrapperImpl();

  public CredentialStoreServiceImpl() {
    super();
  }

  @Override
  public Properties getCredentials(String map, String key, SecurityPolicy policy) throws ConnectivityServiceException {
    Map<String, String> credentialMap = csfWrapper.getCSFCredentials(map, key);
    if (credentialMap.isEmpty()) {
      return null;
    }
    Properties credentials = new Properties();
    credentials.putAll(credentialMap);
    return credentials;
  }

  @Override
  public void setCredentials(String map, String key, Properties credentials,
                             SecurityPolicy policy) throws ConnectivityServiceException {
    Map<String, String> credentialMap = new HashMap<String, String>();
    for (Map.Entry<Object, Object> entry : credentials.entrySet()) {
      credentialMap.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
    }
    csfWrapper.storeCSFCredentials(map, key, credentialMap, false);
  }

  @Override
  public void deleteCredentials(String map, String key) throws ConnectivityServiceException {
    csfWrapper.deleteCSFCredentials(map, key);
  }
}

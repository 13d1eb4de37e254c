/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.tip.adapter.fw.common;

import java.util.HashMap;
import java.util.Map;

import oracle.integration.platform.blocks.adapter.fw.metadata.AdapterConfigDocument;

/**
 * Finds where an adapter configuration keeps its credentials in the credential store.
 */
public class CredentialStoreService {

  public static final String CSF_MAP = "csfMap";
  public static final String CSF_KEY = "csfkey";

  public CredentialStoreService() {
    super();
  }

  /**
   * Returns the connection-factory properties csfMap and csfkey of the configuration, each only
   * when present; the map is empty when the configuration names neither.
   */
  public Map<String, String> retrieveCredentialMapKey(AdapterConfigDocument.AdapterConfig adapterConfig) {
    Map<String, String> credKeys = new HashMap<String, String>();
    Map<String, String> properties = adapterConfig.getConnectionFactoryProperties();
    if (properties.get(CSF_MAP) != null) {
      credKeys.put(CSF_MAP, properties.get(CSF_MAP));
    }
    if (properties.get(CSF_KEY) != null) {
      credKeys.put(CSF_KEY, properties.get(CSF_KEY));
    }
    return credKeys;
  }
}

// Stand-in for outside code that is not available here (adapter runtime), written from the project's callers.
package oracle.cloud.connector.api.version;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The feature set of an adapter type. One shared instance per adapter type; a null type gives the
 * instance for all adapters.
 */
public class CloudAdapterFeature {

  private static final Map<String, CloudAdapterFeature> instances =
    new ConcurrentHashMap<String, CloudAdapterFeature>();

  private CloudAdapterFeature() {
  }

  public static CloudAdapterFeature getInstance(String adapterType) {
    return instances.computeIfAbsent(adapterType == null ? "" : adapterType,
                                     k -> new CloudAdapterFeature());
  }
}

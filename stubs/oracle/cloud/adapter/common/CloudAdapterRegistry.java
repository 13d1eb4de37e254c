// Stand-in for outside code that is not available here (adapter runtime), written from the project's callers.
package oracle.cloud.adapter.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The adapters registered in this JVM, by name. Names are matched exactly.
 */
public class CloudAdapterRegistry {

  private static final Map<String, CloudAdapterInfo> adapters =
    new ConcurrentHashMap<String, CloudAdapterInfo>();

  public static void registerAdapter(String adapterName, CloudAdapterInfo info) {
    adapters.put(adapterName, info);
  }

  public static void unregisterAdapter(String adapterName) {
    adapters.remove(adapterName);
  }

  public static boolean isRegistered(String adapterName) {
    return adapterName != null && adapters.containsKey(adapterName);
  }

  public static CloudAdapterInfo getRegisteredAdapter(String adapterName) {
    return adapterName == null ? null : adapters.get(adapterName);
  }

  /**
   * The class loader the adapter was registered with; null for a system adapter or an unknown name.
   */
  public static ClassLoader getAdapterClassLoader(String adapterName) {
    CloudAdapterInfo info = getRegisteredAdapter(adapterName);
    return info == null ? null : info.getClassLoader();
  }
}

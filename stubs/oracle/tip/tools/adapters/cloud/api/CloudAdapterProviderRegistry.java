// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.adapters.cloud.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The UI providers of the registered adapters, by adapter name. One per JVM.
 */
public class CloudAdapterProviderRegistry {

  private static final CloudAdapterProviderRegistry INSTANCE = new CloudAdapterProviderRegistry();

  private final Map<String, CloudAdapterUIProvider> providers = new ConcurrentHashMap<String, CloudAdapterUIProvider>();

  public static CloudAdapterProviderRegistry get() {
    return INSTANCE;
  }

  public void registerProvider(String name, CloudAdapterUIProvider provider) {
    providers.put(name, provider);
  }
}

// Stand-in for outside code that is not available here (adapter runtime), written from the project's callers.
package oracle.cloud.adapter.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named caches. There is a single tenant here, so every name maps to one JVM-wide object.
 */
public class MultiTenantCacheManager {

  private static final Map<String, Object> caches = new ConcurrentHashMap<String, Object>();

  /**
   * Returns the cache registered under the name, or null when there is none or it is not of the
   * given type.
   */
  public static Object getCache(String name, Class type) {
    Object cache = caches.get(name);
    return type.isInstance(cache) ? cache : null;
  }

  public static void setCache(String name, Object cache) {
    caches.put(name, cache);
  }
}

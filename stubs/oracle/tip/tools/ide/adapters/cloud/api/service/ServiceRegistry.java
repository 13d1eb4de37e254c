// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The services a plug-in context offers to its plug-in, by service interface.
 */
public class ServiceRegistry {

  private final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

  /**
   * A null service removes the entry.
   */
  public void registerService(Class<?> serviceClass, Object service) {
    if (service == null) {
      services.remove(serviceClass);
    } else {
      services.put(serviceClass, service);
    }
  }

  public <T> T getService(Class<T> serviceClass) {
    return serviceClass.cast(services.get(serviceClass));
  }
}

// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.plugin;

import java.util.Map;

/**
 * Creates plug-in contexts. A caller may name a subclass of its own (newInstance(String)).
 */
public class AdapterPluginContextFactory {

  public static AdapterPluginContextFactory newInstance() {
    return new AdapterPluginContextFactory();
  }

  /**
   * An instance of the named subclass, loaded with the thread's context class loader.
   */
  public static AdapterPluginContextFactory newInstance(String className) throws CloudApplicationAdapterException {
    try {
      Class<?> factoryClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
      return (AdapterPluginContextFactory) factoryClass.getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw new CloudApplicationAdapterException("Unable to create the plugin context factory " + className, e);
    }
  }

  /**
   * A new context of the plug-in for the given reference (a flow's endpoint or a connection),
   * holding the given context objects if any.
   */
  public AdapterPluginContext createAdapterPluginContext(String pluginID, String referenceBindingName,
                                                         Map<String, Object> contextObjects) throws CloudApplicationAdapterException {
    AdapterPluginContext context = new AdapterPluginContext(pluginID, referenceBindingName);
    if (contextObjects != null) {
      for (Map.Entry<String, Object> entry : contextObjects.entrySet()) {
        context.setContextObject(entry.getKey(), entry.getValue());
      }
    }
    return context;
  }
}

// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.generation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;

/**
 * The context of one generation run: its own objects over those of the plug-in context.
 */
public class DefaultRuntimeGenerationContext {

  private final AdapterPluginContext adapterPluginContext;
  private final Map<String, Object> contextObjects = new ConcurrentHashMap<String, Object>();

  public DefaultRuntimeGenerationContext(AdapterPluginContext adapterPluginContext) {
    this.adapterPluginContext = adapterPluginContext;
  }

  public AdapterPluginContext getAdapterPluginContext() {
    return adapterPluginContext;
  }

  /**
   * An object of this run, else the one of the plug-in context.
   */
  public Object getContextObject(String key) {
    Object value = contextObjects.get(key);
    return value != null ? value : adapterPluginContext.getContextObject(key);
  }

  /**
   * A null value removes the key from this run.
   */
  public void setContextObject(String key, Object value) {
    if (value == null) {
      contextObjects.remove(key);
    } else {
      contextObjects.put(key, value);
    }
  }
}

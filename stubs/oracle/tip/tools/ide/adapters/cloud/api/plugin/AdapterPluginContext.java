// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.tip.tools.ide.adapters.cloud.api.model.CloudApplicationModel;
import oracle.tip.tools.ide.adapters.cloud.api.service.ServiceRegistry;
import oracle.tip.tools.ide.adapters.cloud.impl.metadata.CloudApplicationModelImpl;

/**
 * What the project and one adapter plug-in share while they work on a connection or a flow:
 * named context objects, the services offered to the plug-in and the application model the
 * plug-in's metadata browser fills.
 */
public class AdapterPluginContext {

  private final String pluginID;
  private String referenceBindingName;
  private final Map<String, Object> contextObjects = new ConcurrentHashMap<String, Object>();
  private final ServiceRegistry serviceRegistry = new ServiceRegistry();
  private final CloudApplicationModel cloudApplicationModel = new CloudApplicationModelImpl();

  public AdapterPluginContext(String pluginID, String referenceBindingName) {
    this.pluginID = pluginID;
    this.referenceBindingName = referenceBindingName;
  }

  public String getPluginID() {
    return pluginID;
  }

  public String getReferenceBindingName() {
    return referenceBindingName;
  }

  public void setReferenceBindingName(String referenceBindingName) {
    this.referenceBindingName = referenceBindingName;
  }

  public Object getContextObject(String key) {
    return contextObjects.get(key);
  }

  /**
   * A null value removes the key.
   */
  public void setContextObject(String key, Object value) {
    if (value == null) {
      contextObjects.remove(key);
    } else {
      contextObjects.put(key, value);
    }
  }

  public ServiceRegistry getServiceRegistry() {
    return serviceRegistry;
  }

  public CloudApplicationModel getCloudApplicationModel() {
    return cloudApplicationModel;
  }
}

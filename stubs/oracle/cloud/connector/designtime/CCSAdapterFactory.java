// Stand-in for outside code that is not available here (the catalogue adapter plug-in), written
// from the project's callers.
package oracle.cloud.connector.designtime;

import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapter;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapterException;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapterFactory;

/**
 * The factory that the adapters deployed from catalogue app definitions name
 * (ServiceUtils.getAdapterPluginConfigFromJson); registration builds it. The plug-in's adapter
 * runtime is not here, so it builds no adapter.
 */
public class CCSAdapterFactory implements CloudApplicationAdapterFactory {

  @Override
  public CloudApplicationAdapter createAdapter(AdapterPluginContext context) throws CloudApplicationAdapterException {
    throw new CloudApplicationAdapterException("The catalogue adapter plug-in is not available here");
  }
}

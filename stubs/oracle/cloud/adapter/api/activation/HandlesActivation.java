// Stand-in for outside code that is not available here (adapter runtime), written from the project's callers.
package oracle.cloud.adapter.api.activation;

import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapterException;

/**
 * Implemented by an adapter that does its own work when one of its connections is activated.
 */
public interface HandlesActivation {

  void handleActivation(AdapterPluginContext context) throws CloudApplicationAdapterException;
}

// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.service;

/**
 * Base of the services offered to plug-ins through their context.
 */
public abstract class AbstractAdapterPluginService {

  protected AbstractAdapterPluginService() {
  }
}

package oracle.cloud.connectivity.rest;

import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapter;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapterFactory;

/**
 * The factory of the adapter that AdapterDeploymentsResourceTest deploys: its class file goes into
 * the archive. It refers only to classes the archive scan lets pass.
 */
public class DeployedAdapterFactory implements CloudApplicationAdapterFactory {

  @Override
  public CloudApplicationAdapter createAdapter(AdapterPluginContext context) {
    return null;
  }
}

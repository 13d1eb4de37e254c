package oracle.cloud.connectivity.rest;

import oracle.cloud.security.oauth.client.AbstractSecurityHandlerFactory;
import oracle.cloud.security.oauth.client.AbstractSecurityProviderFactory;
import oracle.cloud.security.oauth.client.DefaultAuthSecurityHandler;
import oracle.cloud.security.oauth.client.DefaultSecurityProviderFactory;
import oracle.cloud.security.oauth.client.OAuthSecurityHandlerFactory;
import oracle.cloud.security.oauth.client.OAuthSecurityProviderFactory;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapter;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapterFactory;

/**
 * The factory of the adapter that AdapterDeploymentsResourceTest deploys: its class file goes into
 * the archive. It refers only to classes the archive scan lets pass, the program's OAuth library
 * among them, as an adapter of the consent flows does.
 */
public class DeployedAdapterFactory implements CloudApplicationAdapterFactory, AbstractSecurityProviderFactory,
                                               AbstractSecurityHandlerFactory {

  @Override
  public CloudApplicationAdapter createAdapter(AdapterPluginContext context) {
    return null;
  }

  @Override
  public OAuthSecurityProviderFactory getOAuthSecurityProviderFactory() {
    return new DefaultSecurityProviderFactory();
  }

  @Override
  public OAuthSecurityHandlerFactory getSecurityHandlerFactory() {
    return DefaultAuthSecurityHandler::new;
  }
}

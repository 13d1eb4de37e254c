package testplugin;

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
 * The factory of the test adapter plug-in "testadapter" (named in META-INF/cloud-adapter.xml). It
 * also supplies the default OAuth security providers and handlers.
 */
public class TestAdapterFactory implements CloudApplicationAdapterFactory, AbstractSecurityProviderFactory,
                                           AbstractSecurityHandlerFactory {

  /** The adapter built last, so that tests can see what arrived at it. */
  public static volatile TestAdapter lastAdapter;

  @Override
  public CloudApplicationAdapter createAdapter(AdapterPluginContext context) {
    lastAdapter = new TestAdapter(context);
    return lastAdapter;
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

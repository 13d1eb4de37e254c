package oracle.cloud.security.oauth.client;

/**
 * Implemented by an adapter's CloudApplicationAdapterFactory that supplies OAuth security
 * providers. The same factory may implement AbstractSecurityHandlerFactory too.
 */
public interface AbstractSecurityProviderFactory {

  OAuthSecurityProviderFactory getOAuthSecurityProviderFactory();
}

package oracle.cloud.security.oauth.client;

/**
 * Implemented by an adapter's CloudApplicationAdapterFactory that supplies OAuth security
 * handlers. The same factory may implement AbstractSecurityProviderFactory too.
 */
public interface AbstractSecurityHandlerFactory {

  OAuthSecurityHandlerFactory getSecurityHandlerFactory();
}

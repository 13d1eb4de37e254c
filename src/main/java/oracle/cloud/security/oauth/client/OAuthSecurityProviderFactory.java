package oracle.cloud.security.oauth.client;

import java.util.List;

import oracle.cloud.security.oauth.client.context.AuthContext;

/**
 * Builds the security provider for an auth context. DefaultSecurityProviderFactory is the
 * default implementation.
 */
public interface OAuthSecurityProviderFactory {

  OAuthSecurityProvider getSecurityProvider(AuthContext context);

  List<Error> validateAuthContext(AuthContext context);
}

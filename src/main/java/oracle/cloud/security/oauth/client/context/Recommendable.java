package oracle.cloud.security.oauth.client.context;

/**
 * Something that names the key it is registered under; null when it has none.
 */
public interface Recommendable {

  String getRegistrationKey();
}

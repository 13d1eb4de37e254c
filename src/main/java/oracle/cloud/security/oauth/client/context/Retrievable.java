package oracle.cloud.security.oauth.client.context;

/**
 * Something that is stored and found again under a lookup key.
 */
public interface Retrievable {

  String getLookupKey() throws Exception;
}

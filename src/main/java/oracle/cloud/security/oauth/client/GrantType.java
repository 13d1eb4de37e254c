package oracle.cloud.security.oauth.client;

/**
 * The OAuth 2.0 grant types a security provider can support. The names are used as they are in
 * template ids, e.g. "&lt;token uri&gt;-CLIENT_CREDENTIALS".
 */
public enum GrantType {
  AUTHORIZATION,
  PASSWORD,
  CLIENT_CREDENTIALS
}

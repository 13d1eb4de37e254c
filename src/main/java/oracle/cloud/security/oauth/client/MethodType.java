package oracle.cloud.security.oauth.client;

/**
 * HTTP methods of a token request, as given after -X in its cURL form.
 */
public enum MethodType {
  GET,
  PUT,
  POST,
  DELETE,
  PATCH
}

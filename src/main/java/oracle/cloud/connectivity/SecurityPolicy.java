package oracle.cloud.connectivity;

/**
 * How a connection authenticates. The id of a policy is its name, as stored in the
 * "securityPolicy" connection property and listed in an adapter's OAuth settings.
 */
public enum SecurityPolicy {
  NONE,
  BASIC_AUTH,
  CUSTOM,
  CUSTOM_SINGLE_TOKEN,
  CUSTOM_TWO_LEGGED,
  CUSTOM_THREE_LEGGED,
  TEMPLATE_BASED,
  OAUTH2,
  OAUTH_AUTHORIZATION_CODE_CREDENTIALS,
  OAUTH_CLIENT_CREDENTIALS,
  OAUTH_RESOURCE_OWNER_PASSWORD_CREDENTIALS,
  OAUTH2_CCS_ROP,
  OAUTH2_CCS_ROP_PRECONFIGURED,
  OAUTH2_PRECONFIGURED_CLINET_ID_SECRET,
  CCS_BASIC_AUTH,
  CCS_API_KEY;

  public String getID() {
    return name();
  }
}

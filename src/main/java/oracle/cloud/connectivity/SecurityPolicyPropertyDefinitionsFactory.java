package oracle.cloud.connectivity;

import java.util.ArrayList;
import java.util.List;

import oracle.tip.tools.ide.adapters.cloud.api.connection.PropertyDefinition;
import oracle.tip.tools.ide.adapters.cloud.api.connection.PropertyGroup;
import oracle.tip.tools.ide.adapters.cloud.api.connection.PropertyType;

/**
 * The credential properties a connection asks for under each security policy. Each call returns
 * new definitions, so callers may translate or change them. CUSTOM and TEMPLATE_BASED return null:
 * their credentials are defined by the adapter and by its template.
 */
public class SecurityPolicyPropertyDefinitionsFactory {

  private SecurityPolicyPropertyDefinitionsFactory() {
  }

  public static List<PropertyDefinition> getPropertyDefinitions(SecurityPolicy policy) {
    if (policy == null || policy == SecurityPolicy.CUSTOM || policy == SecurityPolicy.TEMPLATE_BASED) {
      return null;
    }
    List<PropertyDefinition> definitions = new ArrayList<PropertyDefinition>();
    switch (policy) {
    case BASIC_AUTH:
    case CCS_BASIC_AUTH:
    case OAUTH2_CCS_ROP_PRECONFIGURED:
      add(definitions, "username", "Username", true);
      add(definitions, "password", "Password", true);
      break;
    case CCS_API_KEY:
      add(definitions, "apiKeyValue", "API Key", true);
      break;
    case OAUTH2:
      add(definitions, "oauth.client.id", "Client Id", true);
      add(definitions, "oauth.client.secret", "Client Secret", true);
      break;
    case OAUTH2_CCS_ROP:
      add(definitions, "oauth.client.id", "Client Id", true);
      add(definitions, "oauth.client.secret", "Client Secret", true);
      add(definitions, "username", "Username", true);
      add(definitions, "password", "Password", true);
      break;
    case OAUTH_CLIENT_CREDENTIALS:
      addOAuthClient(definitions);
      break;
    case OAUTH_RESOURCE_OWNER_PASSWORD_CREDENTIALS:
      addOAuthClient(definitions);
      add(definitions, "username", "Username", true);
      add(definitions, "password", "Password", true);
      break;
    case OAUTH_AUTHORIZATION_CODE_CREDENTIALS:
      addOAuthClient(definitions);
      add(definitions, "authorizationUri", "Authorization Code URI", true);
      break;
    case CUSTOM_SINGLE_TOKEN:
      add(definitions, "api-key", "API Key", true);
      add(definitions, "accessTokenUsage", "Access Token Usage", false);
      break;
    case CUSTOM_THREE_LEGGED:
      add(definitions, "authRequest", "Authorization Request", true);
      add(definitions, "$auth_code", "Authorization Code", false);
      addCustomTokens(definitions);
      break;
    case CUSTOM_TWO_LEGGED:
      addCustomTokens(definitions);
      break;
    default:
      // NONE and the preconfigured client: the user gives no credentials.
      break;
    }
    if (policy.name().startsWith("CCS_") || policy.name().startsWith("OAUTH2")) {
      // the catalogue account that keeps the credentials: CCSUtils and CCSOAuth2 keep "account-id" with them
      add(definitions, "account-id", "Account Id", false);
      definitions.get(definitions.size() - 1).setHidden(Boolean.TRUE);
    }
    return definitions;
  }

  private static void addOAuthClient(List<PropertyDefinition> definitions) {
    add(definitions, "oauth.client.id", "Client Id", true);
    add(definitions, "oauth.client.secret", "Client Secret", true);
    add(definitions, "oauth.access.token.uri", "Access Token URI", true);
    add(definitions, "oauth.scope", "Scope", false);
  }

  /**
   * The token request of a custom OAuth flow and the patterns that read its response; only the
   * request is required, the patterns have defaults.
   */
  private static void addCustomTokens(List<PropertyDefinition> definitions) {
    add(definitions, "accessTokenRequest", "Access Token Request", true);
    add(definitions, "refreshTokenRequest", "Refresh Token Request", false);
    add(definitions, "$access_token", "Access Token", false);
    add(definitions, "$refresh_token", "Refresh Token", false);
    add(definitions, "$expiry", "Expiry", false);
    add(definitions, "$token_type", "Token Type", false);
    add(definitions, "accessTokenUsage", "Access Token Usage", false);
    add(definitions, "$flexRegex", "Additional Token Parameters", false);
  }

  private static void add(List<PropertyDefinition> definitions, String name, String displayName, boolean required) {
    PropertyDefinition definition = new PropertyDefinition();
    definition.setPropertyName(name);
    definition.setDisplayName(displayName);
    definition.setPropertyType(PropertyType.STRING);
    definition.setPropertyGroup(PropertyGroup.CREDENTIALS);
    definition.setRequired(required ? Boolean.TRUE : Boolean.FALSE);
    definitions.add(definition);
  }
}

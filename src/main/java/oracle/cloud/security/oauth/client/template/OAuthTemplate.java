/*
 * Declares private security policy and provider name fields, with no accessors or behaviour.
 */
package oracle.cloud.security.oauth.client.template;

public class OAuthTemplate {
	private String securityPolicy;
	private String securityProvider;

}

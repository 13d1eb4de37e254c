/*
 * Selects an OAuth template repository, builds an AuthTemplate from a security provider's grant
 * type definition and saves it, and looks templates up by key. The static factories pick a
 * repository from a Type value. getGenericURI replaces a concrete token URI with the matching
 * DynamicLookup pattern string, so many concrete endpoints share one lookup key. Type.lookUpKey
 * builds that key from properties, either from plugin id and policy or from the generic token URI
 * and grant type.
 */
package oracle.cloud.security.oauth.client.template;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.adapter.common.security.oauth.AuthUtil;
import oracle.cloud.connectivity.SecurityPolicy;
import oracle.cloud.security.oauth.client.AccessTokenRequest;
import oracle.cloud.security.oauth.client.AuthTokenRequest;
import oracle.cloud.security.oauth.client.GrantType;
import oracle.cloud.security.oauth.client.GrantTypeDefinition;
import oracle.cloud.security.oauth.client.OAuthSecurityProvider;
import oracle.cloud.security.oauth.client.RefreshTokenRequest;
import oracle.cloud.security.oauth.client.context.AuthContext;
import oracle.cloud.security.oauth.client.template.binding.AuthTemplate;
import oracle.cloud.security.oauth.client.template.binding.ObjectFactory;
import oracle.cloud.security.oauth.client.util.OAuthUtil;

/**
 *  OauthTemplate Facade
 *  It looks up templates templates or genrates teamplates
 *
 *
 */
public class OAuthTemplatesFacade {

    private OAuthTemplatesRepo templatesRepo;
    /**
     * One factory, created in the constructor, is shared by every template builder this facade
     * creates.
     */
    ObjectFactory templateObjectFactory;

    /**
     * @param repo
     */
    public OAuthTemplatesFacade(OAuthTemplatesRepo repo) {
        templatesRepo = repo;
        templateObjectFactory = new ObjectFactory();
    }


    /**
     * @return facade backed by the local templates repository
     * @throws Exception
     */
    public static OAuthTemplatesFacade getDefaultTemplatesFacade() throws Exception {
        OAuthTemplatesRepo templatesRepo = LocalTemplatesRepo.newInstance();
        return new OAuthTemplatesFacade(templatesRepo);
    }

    /**
     * Convenience method to get Templates Facade as per the type.
     * If Plugin Based Type is provided, it returns {@link OAuthTemplatesFacade}
     * based on Adapter PlugIn Based Configuration. If none of specific matches,
     * it {@link #getDefaultTemplatesFacade()} is returned.
     * 
     * @param type
     * @return
     */
    public static OAuthTemplatesFacade getTemplatesFacade(Type type) throws Exception {
        // PluginConfig uses the adapter plugin configuration repository; Local and Default both
        // fall to the default local repository.
        switch(type) {
            case PluginConfig:
                return new OAuthTemplatesFacade(new AdapterPluginConfigTemplateRepo());
            default:
                return getDefaultTemplatesFacade();
        }
    }
    /**
     * Genrates  template from the auth context
     * @param authContext {@link AuthContext}
     */
    public void extractTemplate(AuthContext authContext) throws Exception{
        // A null provider makes the two-argument overload resolve the provider from the context.
        extractTemplate(authContext, null);
    }

    /**
     * Genrates and stores the template from the authorization grant type of the auth context
     *
     */
    public void extractTemplateOLD(AuthContext authContext, OAuthSecurityProvider securityProvider) throws Exception {

        try {
            if(securityProvider == null){
                securityProvider = OAuthUtil.getSecurityProvider(authContext);
            }
            // Always reads the AUTHORIZATION grant definition, regardless of which grant type the
            // provider supports.
            GrantTypeDefinition grantTypeDefinition = securityProvider.getGrantTypeDefinition(GrantType.AUTHORIZATION);
            OAuthTemplateBuilder templateBuilder = new OAuthTemplateBuilder(templateObjectFactory);
            AuthTokenRequest authTokenRequest = grantTypeDefinition.getAuthTokenRequest();
            AccessTokenRequest accessTokenRequest = grantTypeDefinition.getAccessTokenRequest();
            RefreshTokenRequest refreshTokenRequest = grantTypeDefinition.getRefreshTokenRequest();

            templateBuilder.add(authTokenRequest);
            templateBuilder.add(accessTokenRequest);
            if(refreshTokenRequest != null) {
               templateBuilder.add(refreshTokenRequest);
            }
            templatesRepo.save(templateBuilder.getAuthTemplate());
        } catch (Exception e) {
            // Any failure, including a failed save, is wrapped in this IllegalStateException, so
            // the message does not identify the actual cause.
            throw new IllegalStateException("OAUTH security provider is not provided hence generic OAUTH is not supported.",
                                            e);
        }
    }
    
    /**
     * Genrates and stores the template from the auth context
     *
     */
    public void extractTemplate(AuthContext authContext, OAuthSecurityProvider securityProvider) throws Exception {

        try {
            if(securityProvider == null){
                securityProvider = OAuthUtil.getSecurityProvider(authContext);
            }
            GrantTypeDefinition grantTypeDefinition = null; 
            OAuthTemplateBuilder templateBuilder = new OAuthTemplateBuilder(templateObjectFactory);
            AuthTokenRequest authTokenRequest = null;
            
            // Only the AUTHORIZATION case adds an auth token request; PASSWORD and
            // CLIENT_CREDENTIALS only pick their definition.
            switch(securityProvider.getSupportedGrantType()){
                case AUTHORIZATION:
                    grantTypeDefinition = securityProvider.getGrantTypeDefinition(GrantType.AUTHORIZATION);
                    authTokenRequest = grantTypeDefinition.getAuthTokenRequest();
                    
                    templateBuilder.add(authTokenRequest);
                    break;
                case PASSWORD:
                    grantTypeDefinition = securityProvider.getGrantTypeDefinition(GrantType.PASSWORD);
                    break;
                case CLIENT_CREDENTIALS:
                    grantTypeDefinition = securityProvider.getGrantTypeDefinition(GrantType.CLIENT_CREDENTIALS);
                    break;
                // Any other grant type leaves grantTypeDefinition null, so the dereference below
                // fails and the catch turns it into IllegalStateException.
                default:
                    break;
            }
            AccessTokenRequest accessTokenRequest = grantTypeDefinition.getAccessTokenRequest();
            RefreshTokenRequest refreshTokenRequest = grantTypeDefinition.getRefreshTokenRequest();    
            
            // The access token request is added together with the grant type name, and the refresh
            // request only when the definition has one.
            templateBuilder.add(accessTokenRequest, grantTypeDefinition.grantType.toString());
            if(refreshTokenRequest != null) {
               templateBuilder.add(refreshTokenRequest); 
            }
            templatesRepo.save(templateBuilder.getAuthTemplate());
        } catch (Exception e) {
            throw new IllegalStateException("OAUTH security provider is not provided hence generic OAUTH is not supported.",
                                            e);
        }
    }
    
  /**
   * Do lookup an Oauth template with ID;ID is constructed from securityProvider and securityPolicyName
   *
   */
    public AuthTemplate lookupTemplate(String securityProvider,String securityPolicyName) throws Exception {
        // The provider URI is first reduced to its generic pattern, so a concrete endpoint finds
        // the template saved under the shared pattern.
        securityProvider=getGenericURI(securityProvider);
        return  templatesRepo.lookup(securityProvider,securityPolicyName);
    }
    /**
     * Utility method to do look up for Template using one ID.
     * @param lookUpKey
     * @return
     * @throws Exception
     */
    
    public AuthTemplate lookupTemplate(String lookUpKey) throws Exception {
        // The key goes to the repository unchanged; Type.lookUpKey is one way to build it.
        return  templatesRepo.lookup(lookUpKey);
    }
    
    /**
     * Convenience method to get generic or as-is URI for standard endpoints; refer for details {@link DynamicLookup}
     *@param authURI
     * @return
     */
    public static String getGenericURI(String authURI){
        // Values that CommonUtils.isNull flags are returned unchanged, without any pattern check.
        if(CommonUtils.isNull(authURI)){
            return authURI;
        }

        // Patterns are tried in order, and the first full match returns that pattern's source
        // string, so the order of the list decides which key wins.
        for(Pattern pattern: DynamicLookup.PATTERNS){
            Matcher matcher = pattern.matcher(authURI);     
            if(matcher.matches()){
                AuthUtil.logDebug("input : ["+ authURI + "] is of type  pattern: [" + pattern.toString() +"]");
                return pattern.pattern();
            }else{
                AuthUtil.logDebug("input : ["+ authURI + "] is not of type  pattern: [" + pattern.toString() +"]");
            }
        }
        AuthUtil.logDebug("input : ["+ authURI + "] is not a dynamic URI.");
        // With no matching pattern, the input is returned as-is and serves as its own key.
        return authURI;
    }
    
    /**
     * Type enumeration to provide the lookUp key for template lookup
     *
     */
    public static enum Type {
        Local,
        Default,
        PluginConfig;
        
        /**
         * String concatenation turns a missing property into "null"; for example, PluginConfig
         * with plugin_id "p1" and no SecurityPolicy gives "p1-null".
         */
        public String lookUpKey(Properties props){
            switch(this){
                case PluginConfig:
                    return props.getProperty("plugin_id") + "-" + props.getProperty("SecurityPolicy");
                default:
                    // Local and Default build "<generic token URI>-<grant type>", so they match
                    // keys saved for the generic endpoint.
                    return  OAuthTemplatesFacade.getGenericURI(props.getProperty("oauth.access.token.uri")) + "-" + getTemplateGrantType(props.getProperty("SecurityPolicy"));
            }
        }
        
        /**
         * Maps the client-credentials and password policy IDs to GrantType names; any other
         * policy, including authorization code, is returned unchanged.
         */
        private static String getTemplateGrantType(String securityPolicy) {
            if(SecurityPolicy.OAUTH_CLIENT_CREDENTIALS.getID().equals(securityPolicy)){
                return GrantType.CLIENT_CREDENTIALS.toString();
            } else if (SecurityPolicy.OAUTH_RESOURCE_OWNER_PASSWORD_CREDENTIALS.getID().equals(securityPolicy)){
                return GrantType.PASSWORD.toString();
            }
            return securityPolicy;
        }
    }
}

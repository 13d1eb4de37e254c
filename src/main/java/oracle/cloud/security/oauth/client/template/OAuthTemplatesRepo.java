package oracle.cloud.security.oauth.client.template;

import oracle.cloud.security.oauth.client.template.binding.AuthTemplate;

/**
 *Look up Oauth Templates
 *The templates would be returned as {@link AuthTemplate}
 *
 */
public interface OAuthTemplatesRepo {

    //persist a template
    void save(AuthTemplate template) throws Exception;

    //Do lookup an Oauth template with ID;ID is constructed from securityProvider and securityPolicyName
    AuthTemplate lookup(String securityProvider,String securityPolicyName) throws Exception;

    //Do lookup an Oauth template with a direct ID
    AuthTemplate lookup(String id) throws Exception;

}

/*
 * Registers factory methods that JAXB can use to create each bound type of the template, including
 * the nested PropertyDefinitions class. Each method returns a new, empty instance.
 */
package oracle.cloud.security.oauth.client.template.binding;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {


    public ObjectFactory() {
    }

    public UserInputType createUserInputType() {
        return new UserInputType();
    }

    public AuthTemplate createAuthTemplate() {
        return new AuthTemplate();
    }


    public UriType createUriType() {
        return new UriType();
    }

    public HttpRequestType createHttpRequestType() {
        return new HttpRequestType();
    }

    public FetchRulesType createFetchRulesType() {
        return new FetchRulesType();
    }

    public ParamsType createParamsType() {
        return new ParamsType();
    }

    public HeadersType createHeadersType() {
        return new HeadersType();
    }

    public NVType createNVType() {
        return new NVType();
    }


    /**
     * The nested class gets its own method because JAXB treats it as a type separate from its
     * enclosing UserInputType.
     */
    public UserInputType.PropertyDefinitions createUserInputTypePropertyDefinitions() {
        return new UserInputType.PropertyDefinitions();
    }

}

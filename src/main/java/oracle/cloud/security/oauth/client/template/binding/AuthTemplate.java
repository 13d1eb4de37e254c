/*
 * Binds the authTemplate XML root element to an object that holds the authorization URI, the
 * access and refresh token requests, the fetch rules, the token usage string, the user input
 * definitions and an id attribute. One unmarshaller for the class is built when the class loads
 * and is handed out through unmarshaller(). To parse a template, call
 * unmarshaller().unmarshal(...) and cast the result to AuthTemplate.
 */
package oracle.cloud.security.oauth.client.template.binding;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields, not getters, are bound, and propOrder fixes the order in which the child elements are
 * written and expected.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "authorizationURI",
    "accessTokenRequest",
    "refreshTokenRequest",
    "fetchFules",
    "accessTokenUsage",
    "userInput"
})
@XmlRootElement(name = "authTemplate")
public class AuthTemplate {
    private static final Unmarshaller um = createUnmarshaller();
    // Returns null when the JAXB context cannot be built. The exception is only printed, so class
    // loading still succeeds and um stays null.
    private static Unmarshaller createUnmarshaller() {
        try {
            return JAXBContext.newInstance(AuthTemplate.class).createUnmarshaller();
        }catch (JAXBException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Returns the same shared instance on every call, or null if creation failed when the class
    // loaded.
    public static Unmarshaller unmarshaller(){
        return um;
    }

    // Unlike the other child elements this one is not marked required, so a template may omit it
    // and its getter then returns null.
    protected UriType authorizationURI;
    @XmlElement(required = true)
    protected HttpRequestType accessTokenRequest;
    @XmlElement(required = true)
    protected HttpRequestType refreshTokenRequest;
    @XmlElement(required = true)
    protected FetchRulesType fetchFules;
    @XmlElement(required = true)
    protected String accessTokenUsage;
    @XmlElement(required = true)
    protected UserInputType userInput;
    @XmlAttribute(name = "id")
    protected String id;

    public UriType getAuthorizationURI() {
        return authorizationURI;
    }

    public void setAuthorizationURI(UriType value) {
        this.authorizationURI = value;
    }

    public HttpRequestType getAccessTokenRequest() {
        return accessTokenRequest;
    }

    public void setAccessTokenRequest(HttpRequestType value) {
        this.accessTokenRequest = value;
    }

    public HttpRequestType getRefreshTokenRequest() {
        return refreshTokenRequest;
    }

    public void setRefreshTokenRequest(HttpRequestType value) {
        this.refreshTokenRequest = value;
    }

    public FetchRulesType getFetchFules() {
        return fetchFules;
    }

    public void setFetchFules(FetchRulesType value) {
        this.fetchFules = value;
    }

    public String getAccessTokenUsage() {
        return accessTokenUsage;
    }

    public void setAccessTokenUsage(String value) {
        this.accessTokenUsage = value;
    }

    public UserInputType getUserInput() {
        return userInput;
    }

    public void setUserInput(UserInputType value) {
        this.userInput = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }
}

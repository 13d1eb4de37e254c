/*
 * JAXB bean with field access: its four private fields are bound directly as child elements named
 * after the fields, with no annotations on the accessors. The getters and setters only read and
 * write those fields.
 */
package oracle.cloud.security.oauth.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One client element of the clients document read by SecurityManager: the consumer id and
 * secret and the tokens obtained for it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ClientSecurityDetailModel {

    /**
     * Renaming a field changes the element name expected in the document, because field access
     * takes element names from the fields.
     */
    private String consumerId;

    private String consumerSecret;

    private String accessToken;

    private String refreshToken;

    public String getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}

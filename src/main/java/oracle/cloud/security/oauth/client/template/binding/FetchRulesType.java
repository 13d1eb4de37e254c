/*
 * Holds a template's fetch rules as six optional strings, one per child element of fetchRulesType,
 * with plain accessors and no logic of their own.
 */
package oracle.cloud.security.oauth.client.template.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * No element is marked required, so any field may be null after unmarshalling, and propOrder fixes
 * their order in the document.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fetchRulesType", propOrder = {
    "authCode",
    "accessToken",
    "refreshToken",
    "expiry",
    "tokenType",
    "params"
})
public class FetchRulesType {

    // The element names use underscores (auth_code, access_token, refresh_token, token_type),
    // while expiry and params keep their field names as element names.
    @XmlElement(name = "auth_code")
    protected String authCode;
    @XmlElement(name = "access_token")
    protected String accessToken;
    @XmlElement(name = "refresh_token")
    protected String refreshToken;
    protected String expiry;
    @XmlElement(name = "token_type")
    protected String tokenType;
    protected String params;

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String value) {
        this.authCode = value;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String value) {
        this.accessToken = value;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String value) {
        this.refreshToken = value;
    }

    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(String value) {
        this.expiry = value;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String value) {
        this.tokenType = value;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String value) {
        this.params = value;
    }

}

package oracle.cloud.security.oauth.oauth10;

import java.io.Serializable;

/**
 * An OAuth 1.0a token and its secret. Serializable because the request token is kept in the HTTP
 * session between the consent redirect and the callback.
 */
public class OAuthToken implements Serializable {

    private static final long serialVersionUID = 1L;

    private String token;

    private String tokenSecret;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public void setTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
    }
}

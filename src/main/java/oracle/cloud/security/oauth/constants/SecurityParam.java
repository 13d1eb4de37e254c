/*
 * Declares the parameters required for authorization-code and access-token requests, plus a hook
 * that may update parameters and content type using the HTTP session.
 */
package oracle.cloud.security.oauth.constants;

import java.util.Map;

import javax.servlet.http.HttpSession;

public interface SecurityParam {

    public Map<String, String> getRequiredParamForAuthCode();

    public Map<String, String> getRequiredParamForAccessToken();

    public boolean isParamsUpdateRequired();

    public boolean updateParams(StringBuilder contenttype, Map<String, String> param, HttpSession session) throws Exception;

}

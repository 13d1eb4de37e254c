/*
 * Writes caller-supplied property values into an OAuth AuthTemplate in place, matching each
 * property by name. For every property, it updates the authorization URI parameters, the
 * access-token request and, when present, the refresh-token request. In each request it searches
 * the URI parameters, the headers and the JSON body. List parameters whose name equals the
 * property get the new value. The body is parsed as JSON, walked through nested objects and
 * written back as a string. Nothing is added, so a property that matches no parameter or field
 * leaves the template unchanged.
 */
package oracle.cloud.security.oauth.client.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.cloud.security.oauth.client.template.binding.AuthTemplate;
import oracle.cloud.security.oauth.client.template.binding.HttpRequestType;
import oracle.cloud.security.oauth.client.template.binding.NVType;
import oracle.cloud.security.oauth.client.template.binding.UriType;

public class SecurityPolicyConvertor {


    /**
     * Applies every entry of securityProperties to authTemplate in turn, and the template object
     * itself carries the outcome.
     */
    public static Map<String,String> getCustomThreeLeggedProperties(Map<String,String> securityProperties,
                                                                    AuthTemplate authTemplate, String securityPolicy) throws Exception{


        Map<String,String> authProperties = new HashMap<String, String>();

        for(String propName : securityProperties.keySet()) {
            updateAuthTemplate(propName, securityProperties.get(propName), authTemplate);
        }

        return null;
    }

    private static void updateAuthTemplate(String propertyName, String propertyValue, AuthTemplate authTemplate){

        updateAuthorizationURI(propertyName,propertyValue,authTemplate.getAuthorizationURI());
        updateTokenRequest(propertyName,propertyValue, authTemplate.getAccessTokenRequest());
        // The refresh-token request is optional and is skipped when absent. The authorization URI
        // and the access-token request are dereferenced without a check, so they must be set.
        HttpRequestType refreshTokenRequest = authTemplate.getRefreshTokenRequest();
        if(refreshTokenRequest != null){
            updateTokenRequest(propertyName,propertyValue, authTemplate.getRefreshTokenRequest());
        }
    }

    private static void updateTokenRequest(String propertyName, String propertyValue, HttpRequestType httpRequestType){

        // The URI parameters, headers and JSON body are each searched for the same name, so a
        // property that appears in several places is set in all of them.
        List<NVType> param = httpRequestType.getUri().getParams().getParam();
        injectParamValue(propertyName, propertyValue, param);
        param=httpRequestType.getHeaders().getParam();
        injectParamValue(propertyName, propertyValue, param);
        String data = httpRequestType.getData();
        // The body is replaced with the rewritten string, or with its original text if it is empty
        // or cannot be processed as JSON.
        httpRequestType.setData(injectParamValue(propertyName, propertyValue,data));

    }

    private static void updateAuthorizationURI(String propertyName, String propertyValue, UriType authorizationURI){

        List<NVType> param = authorizationURI.getParams().getParam();
        injectParamValue(propertyName, propertyValue, param);

    }



    private static void injectParamValue(String propertyName, String propertyValue, List<NVType> param){
        // Every entry whose name is exactly equal, case-sensitive, is updated, so duplicates all
        // take the value. No entry is added when none matches.
        for (NVType kvp : param) {
            if (kvp.getName().equals(propertyName)) {
                kvp.setValue(propertyValue);
            }
        }
    }

    private static String injectParamValue(String propertyName, String propertyValue, String data){

        // A body that OAuthUtil.isNull flags is returned untouched, without parsing.
        if(OAuthUtil.isNull(data)) return data;
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode jsonNode = objectMapper.readTree(data);
            // For example, injecting client_id=abc into {"auth":{"client_id":"x"},"n":1} yields
            // {"auth":{"client_id":"abc"},"n":1}.
            injectParamValueInJson(propertyName, propertyValue,jsonNode);
            // data is reassigned only after the walk succeeds. On a parse or cast failure the
            // catch logs a warning and the original string is returned.
            data = jsonNode.toString();
        } catch (Exception e) {
            OAuthUtil.log(Level.WARNING, "OAuthUtil.injectParamValue Error while injecting the template. "+e.getMessage());
        }
        return data;
    }


    private static void injectParamValueInJson(String propName , String propValue, JsonNode jsonNode) throws Exception{

        // Only object nodes report field names, so an array or scalar root is left alone and the
        // ObjectNode cast below holds.
        Iterator<String> fieldNames = jsonNode.fieldNames();
        while (fieldNames.hasNext()) {
            String fieldName = fieldNames.next();
            JsonNode fieldValue = jsonNode.get(fieldName);
            // Nested objects are walked recursively, but arrays are not entered. A matching field
            // whose value is an object is searched rather than replaced.
            if (fieldValue.isObject()) {
                injectParamValueInJson(propName, propValue,fieldValue);
            } else {
                // A matching leaf is overwritten with a text node, so a numeric or boolean value
                // becomes a string. Putting an existing key replaces its value without adding a
                // field.
                if(fieldName.equals(propName)) {
                    ((ObjectNode)jsonNode).put(fieldName,propValue);
                }
            }
        }
    }


}

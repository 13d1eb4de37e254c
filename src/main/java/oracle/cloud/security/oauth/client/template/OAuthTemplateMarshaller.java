/*
 * Fills an AuthTemplate in place with values from a property map, then flattens the filled
 * template into a map for storage. updateAuthTemplate adds derived keys to the caller's map and
 * keeps it in basicProps. It then rewrites the authorization URI (authorization-code policy only),
 * the access token request and the optional refresh token request. For each request it updates URI
 * parameters, headers and the form or JSON body, matching names through
 * OAuthUtil.getNormalizedKeyName and resolving "$"-prefixed values with Resolver. marshall reads
 * basicProps, so it can only run after updateAuthTemplate.
 */
package oracle.cloud.security.oauth.client.template;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.adapter.common.api.util.StringUtils;
import oracle.cloud.adapter.common.security.oauth.AuthUtil;
import oracle.cloud.adapter.rest.RESTCommonUtil;
import oracle.cloud.connectivity.SecurityPolicy;
import oracle.cloud.connectivity.services.ServiceUtils;
import oracle.cloud.security.oauth.client.template.binding.AuthTemplate;
import oracle.cloud.security.oauth.client.template.binding.HeadersType;
import oracle.cloud.security.oauth.client.template.binding.HttpRequestType;
import oracle.cloud.security.oauth.client.template.binding.NVType;
import oracle.cloud.security.oauth.client.template.binding.UriType;
import oracle.cloud.security.oauth.client.template.generic.Resolver;
import oracle.cloud.security.oauth.client.util.OAuthUtil;

/**
 *  Marshaller / Unmarshaller (o/p binding <--> CSFKey property map )
 */
public class OAuthTemplateMarshaller {

    /**
     * Template supplied by the caller; updateAuthTemplate changes its URI, header and body objects
     * directly rather than building a new template.
     */
    private AuthTemplate authTemplate;
    /**
     * Same map object that was passed to updateAuthTemplate, already carrying the keys
     * prepareProperties added; it stays null until updateAuthTemplate runs.
     */
    private Map<String, String> basicProps;

    public OAuthTemplateMarshaller(AuthTemplate template) {
        this.authTemplate = template;
    }

    /**
     * This method substitutes values in template with actual properties.
     *
     */
    @SuppressWarnings({ "deprecation" })
    public void updateAuthTemplate(Map<String, String> authProps) throws Exception {
        // Runs before basicProps is assigned, but both refer to the caller's map, so the added
        // keys such as oauth.client.id and csfkey are visible to every later lookup and remain in
        // the caller's map.
        prepareProperties(authProps);
        basicProps = authProps;
        String securityPolicy = authProps.get("SecurityPolicy");
        // An unsupported policy stops here with UnsupportedOperationException before any part of
        // the template is changed.
        if (!updateSupported(securityPolicy)) {
            throw new UnsupportedOperationException();
        }

        //update uri type
        if (SecurityPolicy.OAUTH_AUTHORIZATION_CODE_CREDENTIALS.getID().equals(securityPolicy)) {
            UriType authorizationURI = authTemplate.getAuthorizationURI();
            updateUriType(authorizationURI, basicProps);
            String actualUri = basicProps.get("authorizationUri");
            updateUri(authorizationURI, actualUri);
        }
        // The access token request is always updated, while the refresh token request is updated
        // only when the template defines one.
        HttpRequestType httpRequestType = authTemplate.getAccessTokenRequest();
        updateHttpRequestType(httpRequestType);

        httpRequestType = authTemplate.getRefreshTokenRequest();
        if (httpRequestType != null) {
            updateHttpRequestType(httpRequestType);
        }
    }


    /**
     * Copies plain keys from the form or UI onto the dotted names that template parameters use,
     * and derives the credential store key from the instance id.
     */
    private void prepareProperties(Map<String, String> authProps)
                                                              throws Exception {
        /////////////////////
       //set them so that they could be used by template properties
        ////////////////////
        String instanceId = authProps.get("instance_id");
        // When instance_id is absent, the upper-case INSTANCE_ID value is stored under instance_id
        // so that marshall and the csfkey hash both find it.
        if (CommonUtils.isNull(instanceId)) {
            instanceId = authProps.get("INSTANCE_ID");
            authProps.put("instance_id", instanceId);
        }
        if (authProps.containsKey("client_id")) {
            authProps.put("oauth.client.id", authProps.get("client_id"));
        }
        if (authProps.containsKey("client_secret")) {
            authProps.put("oauth.client.secret", authProps.get("client_secret"));
        }

        if (authProps.containsKey("scope")) {
            authProps.put("oauth.scope", authProps.get("scope"));
        }
        // csfkey is always overwritten with a hash of the instance id, whatever value the map held
        // before.
        authProps.put("csfkey", ServiceUtils.hashKey(instanceId));
    }

    private void updateHttpRequestType(HttpRequestType httpRequestType)
                                                                       throws Exception {
        UriType uri = httpRequestType.getUri();
        updateUriType(uri, basicProps);
        // Both the access and the refresh request take their actual URI from
        // oauth.access.token.uri.
        String actualUri = basicProps.get("oauth.access.token.uri");
        updateUri(uri, actualUri);
        HeadersType headers = httpRequestType.getHeaders();
        List<NVType> param = headers.getParam();
        updateParamTypes(param, basicProps);

        String data = httpRequestType.getData();
        // Returns the header value trimmed and lower-cased, or "" when no Content-type header
        // exists; with a body present, "" falls through to the exception.
        String contentType = getContentType(headers);
        if (!OAuthUtil.isNull(data)) {
            // A substring test, so "application/json; charset=utf-8" takes the JSON path, while
            // the form branch needs an exact value and "application/x-www-form-urlencoded;
            // charset=utf-8" would throw.
            if (contentType.contains("json")) {
                updateJsonData(data, basicProps, httpRequestType);
            } else if ("application/x-www-form-urlencoded".equals(contentType)) {
                data = getUpdatedQueryData(data, basicProps, httpRequestType);
                httpRequestType.setData(data);
            } else {
                throw new UnsupportedOperationException("Templates are only applicable to url-form-encoded or json data. "+ contentType + " is not available as of now.");
            }

        }
    }

    /**
     * Replaces a dynamic template url with the actual url when the actual url matches it.
     * @param uri
     * @param actualUri
     */
    private void updateUri(UriType uri, String actualUri) {

        // The template URI is used as a regular expression. The actual URI replaces it only when
        // it matches in full, and an exact match or a missing actual URI needs no change.
        if (actualUri == null || uri.getUri().equals(actualUri)) {
            return;
        }
        // The template URI is compiled as a regular expression, so characters such as "." act as
        // wildcards, and matches() needs the whole actual URI to fit.
        Pattern p = Pattern.compile(uri.getUri());
        Matcher m = p.matcher(actualUri);

        if (m.matches()) {
            AuthUtil.logDebug("Replaceing dynamic template url [" + uri.getUri() + "] with actual url [" +
                              actualUri + "]");
            uri.setUri(actualUri);
        }
    }


    /**
     * This method supports only the form encoding for now,.
     */
    private String getUpdatedQueryData(String data,
                                       Map<String, String> basicProps,
                                       HttpRequestType httpRequestType)
                                                                       throws Exception {
        // The body is split into a key/value map, updated and written back as a query string, so
        // the parameter encoding follows RESTCommonUtil.
        Map<String, String> mapData = RESTCommonUtil.toMap(data);

        String value = null;
        String normalizedKey = null;
        for (String key : mapData.keySet()) {
            normalizedKey = OAuthUtil.getNormalizedKeyName(key);
            // A body key is replaced only when its normalized name is present in the properties;
            // other keys keep their template value.
            if (basicProps.containsKey(normalizedKey)) {
                value = basicProps.get(normalizedKey);
                mapData.put(key, StringUtils.unescapeString(value));
            }

        }
        ////resolve values
        for (Map.Entry<String, String> entry : mapData.entrySet()) {
            // Resolution runs once per value here, after the substitution above, so a substituted
            // value that starts with "$" is also resolved.
            if (entry.getValue().startsWith("$")) {
                Properties props = new Properties();
                props.putAll(basicProps);
                entry.setValue(new Resolver(props).resolve(entry.getValue()));
            }
        }
        return RESTCommonUtil.toQueryString(mapData);
    }


    /**
     * Get the content type from headers
     *
     */
    private String getContentType(HeadersType headers) {
        List<NVType> params = headers.getParam();

        for (NVType param : params) {
            // Matching is case-insensitive, and the first Content-type header wins.
            if (param.getName().equalsIgnoreCase("Content-type")) {
                return param.getValue().trim().toLowerCase();
            }
        }
        return "";
    }

    /**
     * Handle the json data from template
     *
     */
    private void updateJsonData(String data,
                                Map<String, String> basicProps,
                                HttpRequestType httpRequestType)
                                                                throws Exception {

        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode jsonNode;

        // The body is parsed, changed in place and written back as compact JSON text, so the
        // template's original formatting is not kept.
        jsonNode = objectMapper.readTree(data);
        updateJsonTree(jsonNode, basicProps);
        httpRequestType.setData(jsonNode.toString());
    }

    /**
     * This method updates the jsontree based on the authprops
     *
     */
    private void updateJsonTree(JsonNode jsonNode,
                                Map<String, String> authProps) {

        String value = null;
        String normalizedName = null;
        Iterator<String> fieldNames = jsonNode.fieldNames();
        while (fieldNames.hasNext()) {
            String fieldName = fieldNames.next();
            JsonNode fieldValue = jsonNode.get(fieldName);
            // Nested objects are walked recursively; arrays and scalars are leaves, and a matched
            // leaf of either kind is replaced by a text value.
            if (fieldValue.isObject()) {
                updateJsonTree(fieldValue, authProps);
            } else {
                normalizedName = OAuthUtil.getNormalizedKeyName(fieldName);
                if (authProps.containsKey(normalizedName)) {
                    value = authProps.get(normalizedName);
                    // Each pass feeds the previous result back into Resolver until it no longer
                    // starts with "$"; the Properties come from the basicProps field, not the
                    // authProps argument.
                    while(value.startsWith("$")){
                      Properties props = new Properties();
                      props.putAll(basicProps);
                      value = new Resolver(props).resolve(value);
                    }
                    //update the node value
                    ((ObjectNode)jsonNode).put(fieldName, StringUtils.unescapeString(value));
                }
            }
        }

    }


    private void updateUriType(UriType uriType,
                               Map<String, String> authProps) {
        // Query parameters of the URI are filled through the same name matching as the headers.
        List<NVType> param = uriType.getParams().getParam();
        updateParamTypes(param, authProps);
    }


    private void updateParamTypes(List<NVType> param,
                                  Map<String, String> authProps) {
        if (param != null && param.size() > 0) {
            String normalizedName = null;
            for (NVType paramType : param) {
                normalizedName = OAuthUtil.getNormalizedKeyName(paramType.getName());
                // A matching property takes priority; only an Authorization entry with no matching
                // property gets a generated Basic header built from oauth.client.id and
                // oauth.client.secret.
                if (authProps.containsKey(normalizedName)) {
                    paramType.setValue(StringUtils.unescapeString(authProps.get(normalizedName)));
                } else if (isBasicAuthHeader(paramType)) {
                    String basicAuthenticationHeader =
                        OAuthUtil.getHttpBasicAuthenticationHeader(StringUtils.unescapeString(authProps.get("oauth.client.id")),
                                                                   StringUtils.unescapeString(authProps.get("oauth.client.secret")));
                    paramType.setValue(basicAuthenticationHeader);
                }

            }
        }
    }

    private boolean isBasicAuthHeader(NVType header) {
        if (header != null) {
            return "Authorization".equalsIgnoreCase(header.getName());
        }
        return false;
    }

    public boolean updateSupported(String securityPolicy) {
        // The first three policies are compared by enum name; only when none of them matches is
        // the string passed to SecurityPolicy.valueOf for the TEMPLATE_BASED test.
        return (SecurityPolicy.OAUTH_AUTHORIZATION_CODE_CREDENTIALS.name().equals(securityPolicy) ||
                SecurityPolicy.OAUTH_CLIENT_CREDENTIALS.name().equals(securityPolicy) ||
                SecurityPolicy.OAUTH_RESOURCE_OWNER_PASSWORD_CREDENTIALS.name().equals(securityPolicy) ||
                SecurityPolicy.TEMPLATE_BASED.equals(SecurityPolicy.valueOf(securityPolicy)));
    }

    /**
     * Unmarshalling from auth template to auth map which can be stored in store
     */
    public Map<String, String> marshall() {
        // Builds a fresh map; the request objects are stored through their toString() forms, and
        // the fetch rules go under "$"-prefixed keys.
        Map<String, String> authProperties = new HashMap<String, String>();
        authProperties.put("instance_id", basicProps.get("instance_id"));
        authProperties.put("plugin_id", basicProps.get("plugin_id"));
        // stored security policy is the custom two or three legged one
        if (basicProps.get("SecurityPolicy").equals(SecurityPolicy.OAUTH_AUTHORIZATION_CODE_CREDENTIALS.getID())) {
            authProperties.put("SecurityPolicy",
                               SecurityPolicy.CUSTOM_THREE_LEGGED.name());
        } else {
            authProperties.put("SecurityPolicy",
                               SecurityPolicy.CUSTOM_TWO_LEGGED.name());
        }
        // The authorization URI and refresh token request are written only when the template has
        // them, while the access token request is always written.
        if(authTemplate.getAuthorizationURI() != null) {
          authProperties.put("authRequest",
                             authTemplate.getAuthorizationURI().toString());
        }
        authProperties.put("accessTokenRequest",
                           authTemplate.getAccessTokenRequest().toString());
        if (authTemplate.getRefreshTokenRequest() != null) {
            authProperties.put("refreshTokenRequest",
                               authTemplate.getRefreshTokenRequest().toString());
        }
        authProperties.put("$auth_code",
                           authTemplate.getFetchFules().getAuthCode());
        authProperties.put("$access_token",
                           authTemplate.getFetchFules().getAccessToken());
        authProperties.put("$refresh_token",
                           authTemplate.getFetchFules().getRefreshToken());
        authProperties.put("$expiry",
                           authTemplate.getFetchFules().getExpiry());
        authProperties.put("$token_type",
                           authTemplate.getFetchFules().getTokenType());
        authProperties.put("accessTokenUsage", authTemplate.getAccessTokenUsage());
        authProperties.put("csfkey", basicProps.get("csfkey"));

        return authProperties;
    }



}

/*
 * Accumulates successive add calls into one AuthTemplate and one FetchRulesType, both created in
 * the constructor; getAuthTemplate returns that template. Each access or refresh token request
 * becomes an HttpRequestType holding the method name, the URI with its filtered query parameters,
 * the filtered headers and the filtered body. The authorization request sets only the
 * authorization URI and the auth-code regex. The fetch rules object is set on the template only by
 * the access-token add, and the template id is whatever the last id-setting add chose.
 */
package oracle.cloud.security.oauth.client.template;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.cloud.security.oauth.client.AccessTokenRequest;
import oracle.cloud.security.oauth.client.AuthTokenRequest;
import oracle.cloud.security.oauth.client.RefreshTokenRequest;
import oracle.cloud.security.oauth.client.TokenFetchRules;
import oracle.cloud.security.oauth.client.TokenRequest;
import oracle.cloud.security.oauth.client.template.binding.AuthTemplate;
import oracle.cloud.security.oauth.client.template.binding.FetchRulesType;
import oracle.cloud.security.oauth.client.template.binding.HeadersType;
import oracle.cloud.security.oauth.client.template.binding.HttpRequestType;
import oracle.cloud.security.oauth.client.template.binding.NVType;
import oracle.cloud.security.oauth.client.template.binding.ObjectFactory;
import oracle.cloud.security.oauth.client.template.binding.ParamsType;
import oracle.cloud.security.oauth.client.template.binding.UriType;
import oracle.cloud.security.oauth.client.util.OAuthUtil;

/**
 * Builds one AuthTemplate from the token requests of a flow. Query parameters, headers, JSON
 * bodies and the name=value pairs of other bodies pass through OAuthTemplateFilter, which blanks
 * client_id, client_secret, scope and Authorization values.
 */
public class OAuthTemplateBuilder {
	
	private ObjectFactory templateObjectFactory;
	private AuthTemplate authTemplate;
	private FetchRulesType authFetchRules;
	private OAuthTemplateFilter authTemplateFilter;
		
	public OAuthTemplateBuilder(ObjectFactory templateObjectFactory) {
		this.templateObjectFactory = templateObjectFactory;
		this.authTemplate = templateObjectFactory.createAuthTemplate();
		this.authFetchRules = templateObjectFactory.createFetchRulesType();
		this.authTemplateFilter = new OAuthTemplateFilter();
	}

	public void add(AuthTokenRequest authTokenRequest) throws Exception {
		String authTokenUri = authTokenRequest.getAuthTokenUri();
		// For authorization URI U the id becomes U-Authorization; a later access-token add with
		// another grant type replaces it.
		authTemplate.setId(authTokenUri+"-Authorization");
		UriType uriType = getUriType(authTokenUri, authTokenRequest.getQueryParams());
		authTemplate.setAuthorizationURI(uriType);
		authFetchRules.setAuthCode(authTokenRequest.getFetchRules().getAuthCodeRegex());
	}

	public void add(AccessTokenRequest accessTokenRequest, String grantType)
			throws Exception {
		// A null grantType throws NullPointerException. The grant type authorization, in any case,
		// keeps the current id, while token URI T with grant client_credentials gives the id
		// T-client_credentials.
		if (!"authorization".equals(grantType.toLowerCase())) {
			authTemplate.setId(accessTokenRequest.getTokenUri() + "-" + grantType);
		}
		add(accessTokenRequest);
	}

	public void add(AccessTokenRequest accessTokenRequest) throws Exception {
		authTemplate.setAccessTokenRequest(getHttpRequestType(accessTokenRequest));
		authTemplate.setAccessTokenUsage(accessTokenRequest.getAccessTokenUsage());
		TokenFetchRules fetchRules = accessTokenRequest.getFetchRules();
		// Each call overwrites the earlier regexes; only the authorization add sets the auth-code
		// rule, and the refresh add sets none.
		authFetchRules.setAccessToken(fetchRules.getAccessTokenRegex());
		authFetchRules.setRefreshToken(fetchRules.getRefreshTokenRegex());
		authFetchRules.setExpiry(fetchRules.getExpiryRegex());
		authFetchRules.setTokenType(fetchRules.getTokenTypeRegex());
		authFetchRules.setParams(fetchRules.getFlexRegex());
		authTemplate.setFetchFules(authFetchRules);
	}
	
	public void add(RefreshTokenRequest refreshTokenRequest) throws Exception {
		authTemplate.setRefreshTokenRequest(getHttpRequestType(refreshTokenRequest));
	}

	public AuthTemplate getAuthTemplate() {
		return authTemplate;
	}
	
	/**
	 * Each map entry becomes one NVType in the map's iteration order, with its value passed
	 * through the filter, so a client_secret entry keeps its name but gets an empty value; a null
	 * map throws NullPointerException.
	 */
	private void copyMapToNameValueList(Map<String,String> paramsMap, List<NVType> param) {
		NVType nvType=null;
		for( String qpname : paramsMap.keySet() ) {												
			nvType = templateObjectFactory.createNVType();
			nvType.setName(qpname);
			String value = authTemplateFilter.getValue(qpname, paramsMap.get(qpname));
			nvType.setValue(value);
			param.add(nvType);
		}
	}
	
	
	private HttpRequestType getHttpRequestType(TokenRequest tokenRequest) throws Exception {								
		HttpRequestType httpRequestType = templateObjectFactory.createHttpRequestType();
		// The enum constant's name is used, for example POST.
		httpRequestType.setMethod(tokenRequest.getMethod().name());
		
		UriType uriType = getUriType(tokenRequest.getTokenUri(), tokenRequest.getQueryParams());
		httpRequestType.setUri(uriType);
		
		HeadersType headerType = getHeadersType(tokenRequest);
		httpRequestType.setHeaders(headerType);
		
		String data = getData(tokenRequest);
		httpRequestType.setData(data);
		
		return httpRequestType;
	}
	
	private UriType getUriType(String uri, Map<String, String> queryParams) throws Exception {
		UriType uriType = templateObjectFactory.createUriType();
		uriType.setUri(uri);
		ParamsType paramsType = templateObjectFactory.createParamsType();
		List<NVType> params = paramsType.getParam();
		copyMapToNameValueList(queryParams, params);		
		uriType.setParams(paramsType);
		return uriType;
		
	}
	
	private HeadersType getHeadersType(TokenRequest tokenRequest) throws Exception {
		HeadersType headerType = templateObjectFactory.createHeadersType();
		List<NVType> paramList = headerType.getParam();
		Map<String, String> headers = tokenRequest.getHeaders();
		copyMapToNameValueList(headers, paramList);
		return headerType;		
	}
	
	private String getData(TokenRequest tokenRequest) throws Exception {
		return filterData(tokenRequest.getData());
	}
	
	/**
	 * Data that OAuthUtil.isNull rejects is returned unchanged. Data that does not parse as JSON,
	 * such as a form-encoded body, is logged and its '&'-separated name=value pairs are filtered.
	 */
	private String filterData(String data) {
		if (OAuthUtil.isNull(data)) {
			return data;
		}
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			JsonNode jsonNode = objectMapper.readTree(data);
			filterDataInJson(jsonNode);
			// The filtered tree is written back in compact form, so the body's original spacing is
			// not kept.
			data = jsonNode.toString();
		} catch (Exception e) { //error in parsing json data
			OAuthUtil.log(Level.WARNING,
					"OAuthUtil.injectParamValue Error while injecting the template. " + e.getMessage());
			// The limit -1 keeps trailing empty pairs, so joining restores every separator:
			// a=1&client_id=x& becomes a=1&client_id=&. The key is the text before the first '=',
			// and pairs with no key or no '=' are left as they are.
			String[] pairs = data.split("&", -1);
			for (int i = 0; i < pairs.length; i++) {
				int eq = pairs[i].indexOf('=');
				if (eq > 0) {
					pairs[i] = pairs[i].substring(0, eq + 1)
							+ authTemplateFilter.getValue(pairs[i].substring(0, eq), pairs[i].substring(eq + 1));
				}
			}
			data = String.join("&", pairs);
		}
		return data;	
	}
	
	private void filterDataInJson(JsonNode jsonNode) throws Exception {
		Iterator<String> fieldNames = jsonNode.fieldNames();
		while (fieldNames.hasNext()) {
			String fieldName = fieldNames.next();
			JsonNode fieldValue = jsonNode.get(fieldName);
			// Nested objects are filtered recursively; any other value is replaced by a text node
			// of its asText form, so the number 3 becomes the string 3 even when its key is not
			// filtered.
			if (fieldValue.isObject()) {
				filterDataInJson(fieldValue);
			} else {
				String value = authTemplateFilter.getValue(fieldName, fieldValue.asText());
				((ObjectNode)jsonNode).put(fieldName, value);
			}
		}	
	}
}

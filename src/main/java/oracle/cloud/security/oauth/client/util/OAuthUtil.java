/*
 * Helpers for the OAuth client: building Basic auth headers and base64 text, pulling tokens,
 * expiry and authorization codes out of HTTP responses and callback requests, reading auth
 * properties from servlet requests and query strings, and deciding which security policy a plugin
 * uses. Token lookups all work the same way. fetchToken picks a search order from the
 * Content-Type, and each search ends in either fetchTokenFromJsonBody, which matches field names
 * or follows a "$." path, or fetchTokenFromNonJsonBody, which matches the whole body. Security
 * providers and handlers come from the adapter factory that the registration service finds for the
 * auth flow's plugin id, and getTwoLeggedOAuthAccessToken chains them into one token request. The
 * only shared state is the lazily set static logger and the static maps of default credential
 * regexes and key-name translations.
 */
package oracle.cloud.security.oauth.client.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.xml.bind.DatatypeConverter;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.adapter.common.security.oauth.AuthUtil;
import oracle.cloud.adapter.rest.RESTCommonUtil;
import oracle.cloud.adapter.rest.client.AdapterRestHttpClient;
import oracle.cloud.adapter.rest.client.AdapterRestHttpClientFactory;
import oracle.cloud.adapter.rest.client.AdapterRestHttpRequest;
import oracle.cloud.adapter.rest.client.AdapterRestHttpResponse;
import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.NVPair;
import oracle.cloud.connectivity.SecurityPolicy;
import oracle.cloud.connectivity.services.AdapterRegistrationService;
import oracle.cloud.connectivity.services.ConnectivityServiceException;
import oracle.cloud.connectivity.services.ConnectivityServiceFactory;
import oracle.cloud.connectivity.services.CredentialStoreServiceImpl;
import oracle.cloud.connectivity.services.ServiceUtils;
import oracle.cloud.security.oauth.client.AbstractSecurityHandlerFactory;
import oracle.cloud.security.oauth.client.AbstractSecurityProviderFactory;
import oracle.cloud.security.oauth.client.AccessToken;
import oracle.cloud.security.oauth.client.AuthTokenRequest;
import oracle.cloud.security.oauth.client.AuthValidationException;
import oracle.cloud.security.oauth.client.GrantType;
import oracle.cloud.security.oauth.client.OAuthSecurityHandler;
import oracle.cloud.security.oauth.client.OAuthSecurityManager;
import oracle.cloud.security.oauth.client.OAuthSecurityProvider;
import oracle.cloud.security.oauth.client.context.AuthContext;
import oracle.cloud.security.oauth.client.context.AuthContextManager;
import oracle.cloud.security.oauth.client.template.OAuthTemplatesFacade;
import oracle.cloud.security.oauth.client.template.binding.AuthTemplate;
import oracle.cloud.security.oauth.constants.SecurityConstants;
import oracle.jrf.Port;
import oracle.jrf.PortConfig;
import oracle.jrf.PortabilityLayerException;
import oracle.jrf.ServerPlatformSupport;
import oracle.jrf.ServerPlatformSupportFactory;
import oracle.tip.adapter.api.AdapterExecutionContextRegistry;
import oracle.tip.adapter.api.CredentialStoreFrameworkWrapper;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginConfig;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapterFactory;

/**
 * Every member is static and the class keeps no per-instance state, so its methods are called
 * directly on the class.
 */
public class OAuthUtil {

    private static final String CHARACTER_SET = StandardCharsets.ISO_8859_1.name();
    /**
     * Set by the first call to log and reused by every later call. If the service context hands
     * back no logger it stays null, and messages are dropped until a later call finds one.
     */
    private static Logger logger;
	
	/**
     * Generates HTTP Basic authentication header value
     * @param clientId OAuth client id
     * @param clientSecret OAuth client secret
     * @return
     */
    public static String getHttpBasicAuthenticationHeader(String clientId,
                                                          String clientSecret) {
        // The header is "Basic " plus the base64 of "id:secret" in US-ASCII; for example, id "abc"
        // and secret "xyz" encode the text "abc:xyz". A null id or secret is concatenated as the
        // text "null". Because the joined text always contains ':' it is never blank, so the
        // encoder never returns null here.
        String auth = null;
        try {
        	final String concat 
        		= clientId 
        			+ ":" 
        			+ clientSecret;
            auth = "Basic "
            	 + encodeBase64Binary(
            			 concat, 
            			 StandardCharsets.US_ASCII
        			 );
        } catch (Exception e
        		) {
            // Checked and unchecked failures are both rethrown unchecked, so callers need not
            // declare an exception.
            throw new RuntimeException(e);
        }
        return auth;
    }
    
    /**
     * Encodes a String in base64Binary. Uses DatatypeConverter.printBase64Binary
     * implementation. Accounts for null, empty text and a missing character set. 
     * 
     * @param text
     * @param charset
     * @return
     */
    public static String encodeBase64Binary(String text, Charset charset){
    	
    	//Check null/empty
    	if(isNull(text)){
    		// isNull also treats whitespace-only text as empty, so "   " gives null rather than
    		// its encoding.
    		return null;
    	}
    	
    	//Guard charset
    	if(charset == null){
    		// The platform default charset is used, so the same text can encode to different bytes
    		// on hosts with different defaults.
    		charset = Charset.defaultCharset();
    	}
    	
    	byte[] bytes = text.getBytes(charset);
    	return DatatypeConverter.printBase64Binary(bytes);
    }
    
    /**
     * Decodes an encoded base64Binary String. Uses DatatypeConverter.parseBase64Binary. 
     * Assumes the text passed in is in base64Binary format. Accounts for null, empty text. 
     * If missing charset, uses default charset. 
     * 
     * @param text
     * @param charset
     * @return
     */
    public static String decodeBase64Binary(String text, Charset charset){
    	
    	//Check null/empty
    	if(isNull(text)){
    		return null;
    	}
    	
    	//Guard charset
    	if(charset == null){
    		charset = Charset.defaultCharset();
    	}
    	
    	// parseBase64Binary reads the standard base64 alphabet. The bytes are then turned into
    	// text with the chosen charset, so text round-trips only when encode and decode use the
    	// same charset.
    	byte[] bytes = DatatypeConverter.parseBase64Binary(text);
    	return new String(bytes, charset);
    }
    
    /**
     * Resolves the logger once. If the holder has no context, a new context is built just to ask
     * it for a logger.
     */
    public static void log(Level level, String msg) {
        if (logger == null) {
            ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
            if (serviceContext == null) {
                serviceContext = new ConnectivityServiceContext();
            }
            logger = serviceContext.getLogger();
        }

        if (logger != null) {
            logger.log(level, msg);
        }
    }
	/**
	 * Get OAuth Access Token expiry from oauth response.
	 * 
	 * @param clientResponse
	 * @param jsonBody
	 * @param token
	 * @param expiryRegex
	 * @return
	 */
	public static long fetchExpiry(final AdapterRestHttpResponse clientResponse, final byte[] jsonBody,
			final String token, final String expiryRegex) {

		// Stays -1 when the expiry setting is not a number and neither the response nor the token
		// yields a numeric expiry.
		Long expiry = -1l;

		try {
			/**
			 * If regex doesn't give a Long value it will throw an exception. Otherwise 
			 * the expiry time is this fixed value.
			 */
			expiry = Long.valueOf(expiryRegex);
			log(Level.INFO, "OAuth Access token expiry is defined as fixed value: " + expiry);
		} catch (Exception e) {

			// Otherwise the setting is a regex or "$." path applied to the response. fetchToken
			// returns "" rather than null when nothing matches, and isNull catches both.
			String expiryStr = fetchToken(clientResponse, jsonBody, expiryRegex);

			if (OAuthUtil.isNull(expiryStr)) {
				// Attempt to find the lifespan by introspecting the token itself. 
				log(Level.WARNING, "OAuth Access token reponse doesn't define access token expiry. "
						+ "Introspecting the access token for its lifespan..." + expiry);
				// Gives the seconds left until the token's exp claim, or the text of
				// Long.MIN_VALUE when exp has already passed, so an expired token yields a large
				// negative expiry instead of -1.
				expiryStr = parseAsJwtToken(token, "exp");
			}

			try {
				// A null or non-numeric expiryStr throws here, and expiry keeps its -1.
				expiry = Long.valueOf(expiryStr);

			} catch (Exception e1) {
				// No usable expiry; the token is treated as never expiring.
				log(Level.INFO,
						"OAuth Access token expiry is not defined. This access token will never expire and will not be refreshed.");
			}
		}
		return expiry.longValue();
	}
	
	/**
	 * Decodes each dot-separated part of the token as base64url JSON and looks for a field whose
	 * whole name matches regex. The first part that has the field decides the result. For example,
	 * with an exp 1000 seconds after now, the method returns "1000".
	 */
	public static String parseAsJwtToken(String token, String regex) {
		
		// Guard nullability.
		if (OAuthUtil.isNull(token)) {
			return null;
		}

		// Split the token at "."
		final String[] parts = token.split("\\.");

		// Will hold each individual part of the token.
		String dataPart = null;

		String val = null;
		
		// fetchTokenFromJsonBody uses matches(), so "exp" finds only a field named exactly exp,
		// not "expires".
		Pattern pattern = Pattern.compile(regex);
		
		for (String part : parts) {
			// Any part that fails to decode or to parse as JSON ends the search with null. A later
			// part such as the signature is therefore reached only when the earlier parts decode
			// but lack the field.
			try {
				// The parts are base64url, usually unpadded.
				dataPart = new String(Base64.getUrlDecoder().decode(part), Charset.defaultCharset());
				// getBytes uses the same default charset as the decode above, so the JSON text
				// keeps its characters on the way to the parser.
				ByteArrayInputStream ba = new ByteArrayInputStream(dataPart.getBytes());
				
				val = fetchTokenFromPayload(ba, pattern);
				// A part without the field, such as a header holding only alg and typ, moves the
				// loop on to the next part.
				if (OAuthUtil.isNull(val)) {
					continue;
				}
				
				// exp is in epoch seconds, so it is scaled to milliseconds to be compared with
				// currentTimeMillis.
				long expiresOn = Long.valueOf(val);
				expiresOn = expiresOn*1000; 
				// convert truncates toward zero: 1500 ms left gives 1 second, and 999 ms left
				// gives 0, which the check below counts as expired.
				long expiryInSeconds = TimeUnit.SECONDS.convert(expiresOn-System.currentTimeMillis(), TimeUnit.MILLISECONDS);	
				
				// Not yet expired.
				if(expiryInSeconds > 0) {
					return String.valueOf(expiryInSeconds);
				}
				
				// expired.
				return String.valueOf(Long.MIN_VALUE);

				
			} catch (Exception e) {
				// This part of the token cannot be processed.
				return null;
			}
		}

		// Reached when every part decodes but none of them has a matching field, or when the token
		// has no parts.
		return null;
	}
	
	/**
	 * Merges credentialMap into the Properties already stored under csfKey in the
	 * SecurityConstants.CSF_MAP map and writes the whole set back. Keys that appear in
	 * credentialMap overwrite the stored ones, and all other stored keys keep their values.
	 */
	public static void saveAccessTokenForRefresh(Map<String, String> credentialMap, String csfKey) throws Exception {

        String method = "OAuthUtil->saveAccessTokenForRefresh";

        try {
            // save the values in the csf
            CredentialStoreServiceImpl csfWrapper = new CredentialStoreServiceImpl();
            Properties existingValues = null;
            try {
                // The read uses SecurityPolicy.NONE, and so does the write below.
                existingValues = csfWrapper.getCredentials(SecurityConstants.CSF_MAP, csfKey, SecurityPolicy.NONE);
            } catch (Exception e) {
                log(Level.WARNING, "[" + method + "] Failed to query CSF store with key [" + csfKey
                        + "]. " + e.getMessage());
                throw e;
            }
            // A missing entry is treated as empty, so the first save for a key creates it.
            if (existingValues == null) {
                log(Level.FINE, "[" + method + "]  map [oracle.cloud.adapter] with key [" + csfKey + "] not available. Creating new.");
                existingValues = new Properties();
            }
            for (Map.Entry<String, String> entry : credentialMap.entrySet()) {
                if(entry.getKey() != null) {
                    if (entry.getValue() == null) {
                        // Properties cannot hold nulls, so null values are stored as "" and null
                        // keys are skipped. A failed read ends the save, so the entries already
                        // stored under the key are kept.
                        existingValues.put(entry.getKey(), "");
                    } else {
                        existingValues.put(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }
            }
            // The merged set replaces whatever was stored under the key.
            csfWrapper.setCredentials(SecurityConstants.CSF_MAP, csfKey, existingValues, SecurityPolicy.NONE);
        } catch (Exception e) {
            log(Level.SEVERE, "[" + method + "]  Failed to persist AuthContext in the CSF store."
                    + e.getMessage());
            // Every failure, on read or on write, reaches the caller as a checked Exception that
            // carries the method tag and the original cause.
            throw new Exception( "[" + method + "] Failed to persist AuthContext in the CSF store. Error: "
                    + e.getMessage(), e);
        }
	}

			
	/**
	 * Fetches token from http client response.
	 * 
	 * @param clientResponse Http response object.
	 * @param jsonBody       Json body in the response.
	 * @param regex          Regex expression to process the form data within http response.
	 * @return Processed token or blank.
	 */
	public static String fetchToken(final AdapterRestHttpResponse clientResponse, final byte[] jsonBody,
			String regex

	) {
		// Guard regex.
		if (OAuthUtil.isNull(regex)) {
			// A blank regex returns "" without reading the response at all.
			log(Level.WARNING, "OAuthUtil.fetchToken: Fetched blank from http response. "
					+ "Cause: encoutered a null/empty regex");
			return "";
		}

		// Pattern processor.
		Pattern pattern = Pattern.compile(regex);

		// Only failures inside this block, such as a body that does not parse as JSON, are logged
		// and turned into "". A malformed regex fails earlier, in Pattern.compile, and propagates
		// to the caller.
		try {
			String matchedValue = null;

			// JSON responses are searched headers first and then body, and other responses body
			// first and then headers. A header and a body field that both match can therefore give
			// different results depending on the content type.
			if (isResponseApplicationJson(clientResponse)) {
				matchedValue = standardResponseMatch(clientResponse, jsonBody, pattern);
			} else {
				matchedValue = nonStandardResponseMatch(clientResponse, jsonBody, pattern);
			}

			// Null and whitespace-only matches are both normalised to "", so callers test a single
			// value.
			if (isNull(matchedValue)) {
				return "";
			}
			return matchedValue;
		} catch (Exception e) {
			log(Level.WARNING, "OAuthUtil.fetchToken Error while obtaining the token. " + e.getMessage());
		}

		return "";
	}

	/**
	 * Checks only the first Content-Type value, and any value containing lower-case "json" counts,
	 * for example "application/vnd.api+json; charset=utf-8". A response without that header counts
	 * as non-JSON.
	 */
	private static boolean isResponseApplicationJson(final AdapterRestHttpResponse clientResponse) {

		final MultivaluedMap<String, String> headers = clientResponse.getStringHeaders();
		String contentType = null;
		if (headers.get("Content-Type") != null && !headers.get("Content-Type").isEmpty()) {
			contentType = headers.get("Content-Type").get(0);
		}

		return !isNull(contentType) && contentType.indexOf("json") != -1;
	}

	// Compliant with RFC. When content-type is applicaiton/json.
	private static String standardResponseMatch(final AdapterRestHttpResponse clientResponse, final byte[] jsonBody,
			final Pattern pattern) throws Exception {

		// Check the http headers.
		final MultivaluedMap<String, String> headers = clientResponse.getStringHeaders();

		// Header names, not their values, are matched against the regex, and the value of the
		// first matching header is returned.
		String matchedValue = matchHeaders(headers, pattern);
		if (!isNull(matchedValue)) {
			return matchedValue;
		}

		// An empty body is not parsed. readTree on malformed JSON throws, and fetchToken turns
		// that into "".
		if (jsonBody != null && jsonBody.length > 0) {
			ObjectMapper objectMapper = new ObjectMapper();
			JsonNode jsonNode = objectMapper.readTree(jsonBody);
			matchedValue = fetchTokenFromJsonBody(pattern, jsonNode);
		}

		if (!isNull(matchedValue)) {
			return matchedValue;
		}

		// Give up. No match found.
		return "";
	}

	// Non compliant with RFC. When content-type is not applicaiton/json.
	private static String nonStandardResponseMatch(final AdapterRestHttpResponse clientResponse, final byte[] jsonBody,
			final Pattern pattern) throws Exception {
		String matchedValue = null;
		if (jsonBody != null && jsonBody.length > 0) {
			// The whole body must match the regex. See fetchTokenFromNonJsonBody for how a capture
			// group is used.
			matchedValue = fetchTokenFromNonJsonBody(pattern, jsonBody);
		}

		if (!isNull(matchedValue)) {
			return matchedValue;
		}

		// Check the http headers.
		final MultivaluedMap<String, String> headers = clientResponse.getStringHeaders();

		// Header names are checked only when the body gave nothing.
		matchedValue = matchHeaders(headers, pattern);
		if (!isNull(matchedValue)) {
			return matchedValue;
		}

		// Give up. No match found.
		return "";
	}	

	/**
	 * Walks the names in keySet order and returns the first whole-name match. For example,
	 * "access.[tT]oken" matches "access_token" but not "x-access_token". When several names match,
	 * the map's iteration order decides which one wins.
	 */
	private static String matchHeaders(MultivaluedMap<String, String> headers, Pattern pattern) {

		if (headers != null) {
			for (String key : headers.keySet()) {
				Matcher matcher = pattern.matcher(key);
				if (matcher.matches()) {
					log(Level.FINE,
							"OAuthUtil.fetchToken Found header in client response matching regex: " + pattern.pattern());
					// Only the first value of a multi-valued header is returned.
					return headers.get(key).get(0);
				}
			}
		}

		return null;
	}

	/**
	 * Fetches authorization_code from call back servlet query params, headers or body.
	 * 
	 * @param httpRequest Http request object.
	 * @param regex       Regex expression to process the form data within http request.
	 * @return Fetched authorization_code from request.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static String fetchAuthCode(HttpServletRequest httpRequest, final String regex) {
		// Guard regex.
		if (OAuthUtil.isNull(regex)) {
			// A blank regex is only logged here, and the code below still compiles it.
			log(Level.WARNING, "OAuthUtil.fetchAuthCode regex is null or empty.");
		}

		// Pattern processor.
		Pattern pattern = Pattern.compile(regex);

		try {

			// Query keys are matched whole: the default "code" matches the key "code" but not
			// "auth_code". Query parameters win over headers and body.
			final String queryString = httpRequest.getQueryString();
			Map<String, String> qmap = RESTCommonUtil.toMap(queryString);
			Iterator itr = qmap.keySet().iterator();
			while (itr.hasNext()) {
				String key = (String) itr.next();
				Matcher m = pattern.matcher(key);
				if (m.matches()) {
					log(Level.FINE, "OAuthUtil.fetchAuthCode " + "Found authCode in callback servlet response "
							+ "query params matching regex: " + regex);
					return qmap.get(key);
				}
			}

			final Enumeration<String> headerNames = httpRequest.getHeaderNames();
			// The enumeration is copied into a list so it can be walked with a for-each loop.
			final List<String> headerNamesAsList = Collections.list(headerNames);

			for (String headerName : headerNamesAsList) {
				Matcher m = pattern.matcher(headerName);
				if (m.matches()) {
					log(Level.FINE, "OAuthUtil.fetchAuthCode " + "Found authCode in callback servlet response headers "
							+ "matching regex: " + regex);
					// getHeader returns the first value when the header repeats.
					return httpRequest.getHeader(headerName);
				}
			}

			// The body is parsed as JSON. A form-encoded or other non-JSON body makes parsing
			// throw, which the catch logs before "" is returned.
			final InputStream body = httpRequest.getInputStream();
			final String value = fetchTokenFromPayload(body, pattern);
			if (!isNull(value)) {
				return value;
			}
		} catch (Exception e) {
			log(Level.WARNING, "OAuthUtil.fetchAuthCode Error while obtaining the authCode. " + e.getMessage());
		}

		return "";
	}

	/**
	 * Parses the stream as JSON and hands it to fetchTokenFromJsonBody, so both "$." paths and
	 * field-name regexes work on request and token payloads.
	 */
	private static String fetchTokenFromPayload(final InputStream payload, Pattern pattern) throws Exception {
		ObjectMapper objectMapper = new ObjectMapper();
		JsonNode jsonNode = objectMapper.readTree(payload);

		return fetchTokenFromJsonBody(pattern, jsonNode);
	}

	/** 
	 * Fetches the token using the jsonpath expression provided. The support is minimal  like below: 
	 * 
	 * $.{element1}.{element2}[index] .... .... .... 
	 * 
	 * 
	 * @param jsonPath
	 * @param jsonNode
	 * @return
	 */
	public static String fetchTokenUsinJsonPath(String jsonPath, JsonNode jsonNode) {
		// "" stands for both "not found" and "failed". A null jsonPath also fails, in substring,
		// and yields "".
		String value = "";
		try {
			// substring(2) drops the "$." prefix and the rest is split on dots; for example,
			// "$.data.tokens[1]" walks "data" and then "tokens[1]".
			StringTokenizer tokenizer = new StringTokenizer(jsonPath.substring(2), ".");

			String nextToken = null;
			TokenPredicate tokenPredicate = null;
			while (tokenizer.hasMoreTokens()) {
				nextToken = tokenizer.nextToken();
				tokenPredicate = getTokenPredicate(nextToken);
				// findPath searches the current node and all its descendants for the first field
				// with that name, not only the direct children, so "$.token" also finds a token
				// nested deeper.
				jsonNode = jsonNode.findPath(tokenPredicate.getToken());
				if (jsonNode.isMissingNode()) {
					// throw exception as the token could not be found.
					throw new IllegalArgumentException(
							"The expression {" + jsonPath + "} is not vaild. Element not found {" + nextToken + "}");
				}
				if (tokenPredicate.hasPredicate()) {
					if (jsonNode.isArray()) {
						// get returns null for an index out of range. If more steps follow, the
						// next findPath throws and the catch returns "". If it was the last step,
						// the null check below leaves "".
						jsonNode = jsonNode.get(tokenPredicate.getIndex());
					} else {
						// throw exception as the node retrieved is not array.
						throw new IllegalArgumentException("The expression {" + jsonPath
								+ "} is not vaild. Predicate used but array not found in element {" + nextToken + "}");
					}
				}
			}
		} catch (Exception e) {
			AuthUtil.logError("[OAuthUtil.fetchTokenUsinJsonPath] Cannot retrieve the acccess token from the response using expression: " + jsonPath);
			AuthUtil.logDebug(e.getMessage());
			return value;// return empty string instead of the exception
		}
		if (jsonNode != null) {
			// textValue is null for anything but a JSON string, so a numeric field such as
			// "expires_in": 3600 comes back as "" through a path. The field-name regex path
			// returns "3600" instead.
			value = jsonNode.textValue();
			if(value == null) {
				value = "";
			}
			log(Level.FINE, "[OAuthUtil.fetchTokenUsinJsonPath]" + 
                    "Token [" + AuthUtil.mask(value) + "] found in client response using expression: "
            		+ jsonPath);
			return value;
		}
		return value;
	}

	/**
	 * Splits "name[index]" into its name and integer index, and text without a trailing ']' is a
	 * plain name; for example, "tokens[1]" gives "tokens" and 1. "a[x]" fails parseInt, and "a]"
	 * has no '[' so substring(0, -1) throws. Both become IllegalArgumentException.
	 */
	private static TokenPredicate getTokenPredicate(String token) {
		// "a[0]"
		TokenPredicate tokenPredicate = new TokenPredicate();
		try {
			if (token != null && token.endsWith("]")) {
				int i = token.lastIndexOf("[");
				tokenPredicate.setToken(token.substring(0, i)); // a
				String predicate = token.substring(i + 1, token.length() - 1); // 0
				tokenPredicate.setIndex(Integer.parseInt(predicate));
			} else {
				tokenPredicate.setToken(token);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid syntax in token {" + token);
		}
		return tokenPredicate;
	}

	/**
	 * Check if the regex expression is a json path
	 * 
	 * @param expression -- regex expression 
	 * @return
	 */
    private static boolean isJsonPath(String expression) {
        // Only the "$." prefix decides, so any expression that starts with it is followed as a
        // path rather than compiled as a regex.
        return !CommonUtils.isNull(expression) && expression.startsWith("$.");
    }

    private static String fetchTokenFromJsonBody(final Pattern pattern, JsonNode jsonNode) throws Exception {
        // Pattern.toString returns the source text, which is how a path expression travels through
        // the Pattern-typed parameter.
        if(isJsonPath(pattern.toString())) {
            return fetchTokenUsinJsonPath(pattern.toString(), jsonNode);
        }else {
        String value = null;       
        // Fields are walked depth-first in document order. An object value is searched
        // recursively, and its first non-blank result wins before later sibling fields are looked
        // at.
        Iterator<String> fieldNames = jsonNode.fieldNames();
        while (fieldNames.hasNext()) {
            String fieldName = fieldNames.next();
            JsonNode fieldValue = jsonNode.get(fieldName);
            if (fieldValue.isObject()) {
                value = fetchTokenFromJsonBody(pattern, fieldValue);
                if (!isNull(value)) {
                    return value;
                }
            } else {
                // asText turns numbers into text, so a numeric expires_in of 3600 yields "3600".
                // Arrays and objects give "", so a matching array field returns "".
                value = fieldValue.asText();

                Matcher m = pattern.matcher(fieldName);
                if (m.matches()) {
                    log(Level.FINE, "OAuthUtil.fetchToken Found payload " + "in client response matching regex: "
                            + pattern.pattern());
                    return value;
                }
            }

        }
        // "" at one level tells the recursive caller to carry on with its next field.
        return "";
        }
    }

	/**
	 * Decodes the body as UTF-8, which must match the regex entirely. With a capture group, group
	 * 1 is returned: "access_token=([^&]*).*" on "access_token=abc&x=1" gives "abc". Without a
	 * group, the whole body is returned.
	 */
	private static String fetchTokenFromNonJsonBody(final Pattern pattern, final byte[] msgBody) throws Exception {
		String value = new String(msgBody, "UTF-8");

		Matcher m = pattern.matcher(value);

		if (m.matches()) {
			log(Level.FINE,
					"OAuthUtil.fetchToken " + "Found payload in client response matching regex: " + pattern.pattern());

			String match = "";
			if (m.groupCount() > 0) {
				match = m.group(1);
			} else {
				match = m.group();
			}
			return match;
		}

		return "";
	}

	/**
	 * Parses a query string to construct an array of NVPairs each name value pair 
	 * that is split by an '&'. Quotes are taken in to consideration so that the 
	 * '&' is ignored if it appears within quotes. 
	 * 
	 * @param queryString parameters query string
	 * @return list of parameters as NVPair
	 */
	public static List<NVPair> getQueryParamsAsList(String queryString) {
		// An empty string yields an empty list. Every piece must contain '=', or
		// getQueryParamAsNVPair throws IllegalArgumentException.
		List<NVPair> result = new ArrayList<NVPair>();

		int start = 0;
		boolean inQuotes = false;

		for (int current = 0; current < queryString.length(); current++) {
			// Each double quote flips the state and there is no escape character, so an '&'
			// between a pair of quotes does not split: a=1&b="x&y" gives a=1 and b="x&y", with the
			// quotes kept.
			if (queryString.charAt(current) == '"') {
				inQuotes = !inQuotes;
			}

			boolean atLastChar = (current == queryString.length() - 1);

			if (atLastChar) {
				// The final piece runs from the last split point to the end of the string and
				// needs no closing '&'.
				result.add(getQueryParamAsNVPair(queryString.substring(start)));
			} else if (queryString.charAt(current) == '&' && !inQuotes) {
				result.add(getQueryParamAsNVPair(queryString.substring(start, current)));
				start = current + 1;
			}
		}

		return result;
	}

	/**
	 * Splits a query param in to NV Pair.
	 * 
	 * @param queryParam query paramter hashed by an '='
	 * @return NVPair parsed out of query param
	 */
	public static NVPair getQueryParamAsNVPair(String queryParam) {
		// Splits at the first '=', so "k=a=b" gives name "k" and value "a=b". Neither part is
		// URL-decoded.
		int index = queryParam.indexOf('=');

		if (index != -1) {
			return new NVPair(queryParam.substring(0, index), queryParam.substring(index + 1));
		} else {
			throw new IllegalArgumentException("malformed query string.");
		}
	}	

	/**
	 * Parses a header String in to NVPair
	 * 
	 * @param headerValue
	 * @return
	 */
	public static NVPair getHeaderAsNVPair(String headerValue) {
		// Splits at the first ':', so "Authorization: Bearer x" gives the name "Authorization" and
		// the value " Bearer x", with its leading space kept.
		if (!isNull(headerValue) && headerValue.indexOf(":") != -1) {
			int idx = headerValue.indexOf(":");
			return new NVPair(headerValue.substring(0, idx), headerValue.substring(idx + 1));
		} else {
			throw new IllegalArgumentException("Not well formed header :" + headerValue);
		}
	}
	
	/**
	 * Reads the body of the client response, decoded if required.
	 * 
	 * @param clientResponse
	 * @return
	 * @throws Exception
	 */
	public static byte[] getJsonBody(AdapterRestHttpResponse clientResponse) throws Exception {
		// The decoded stream is closed in every case. A failure to close is only logged, so it
		// cannot replace the read result or the read's own exception.
		InputStream is = null;
		try {
			is = RESTCommonUtil.decodeContentIfRequired(clientResponse);
			return getJsonBody(is);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignorable) {
					AuthUtil.logDebug("Cannot close stream after retrieving jsonBody [OAuthUtil]" + ignorable.getMessage());
				}
			}
		}
	}
	
	/**
	 * Copies the stream in 1024-byte chunks until end of stream. This overload leaves the stream
	 * open for its caller to close.
	 */
	public static byte[] getJsonBody(InputStream is) throws Exception {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int nRead;
			while ((nRead = is.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}

			// flush on a ByteArrayOutputStream has no effect, since toByteArray already sees every
			// byte written.
			buffer.flush();
			return buffer.toByteArray();
		} catch (Exception e) {
			OAuthUtil.log(Level.WARNING, "Cannot retrieve json body.");
			throw e;
		}
	}

	/**
	 * Null, "" and whitespace-only text all count as null, and the rest of the class relies on
	 * this for its blank checks.
	 */
	public static boolean isNull(String s) {
		return (s == null) || (s.trim().length() == 0);
	}

    /**
     * Replaces ${redirect_uri} and ${state}, where present, by their actual 
     * values. Send redirect.
     * 
     * @param authTokenRequest
     * @param response
     * @throws Exception
     */
    public static void sendRedirect(AuthTokenRequest authTokenRequest, HttpServletResponse response) throws Exception {

        // The placeholders are replaced as literal text through replaceAll, and the values are
        // inserted without URL encoding. ${state} carries the request's correlation id.
        String authorizationUri = authTokenRequest.getAbsoluteAuthTokenUri();
        
        if(authorizationUri.indexOf("${redirect_uri}") != -1) {
        	authorizationUri = OAuthUtil.replaceAll("${redirect_uri}", authorizationUri, OAuthUtil.getRedirectUri());        	
        }
        
        if(authorizationUri.indexOf("${state}") != -1) {
        	authorizationUri = OAuthUtil.replaceAll("${state}", authorizationUri, authTokenRequest.getCorrelationId());        	
        }

        response.sendRedirect(authorizationUri);
    }

    /**
     * Returns the redirect URI to be used with oauth.
     * 
     * @return
     * @throws Exception
     */
    public final static String getRedirectUri() throws Exception {
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext == null) {
            serviceContext = new ConnectivityServiceContext();
        }
        // The base URL comes from getPrimaryOrSecondaryURL with its trailing slash removed,
        // followed by the fixed relative path from SecurityConstants.
        String redirectUrl = OAuthUtil.getRedirectURL() + OAuthUtil.getRelativeRedirectUri();
        serviceContext.getLogger().log(Level.INFO, "[OAuthUtil] getRedirectURL :: " +
                redirectUrl);

        return redirectUrl;
    }

    private final static String getRelativeRedirectUri() throws Exception {
        return SecurityConstants.OAUTH_REDIRECT_RELATIVE_URI;
    }

    public static OAuthSecurityProvider getSecurityProvider(AuthContext authContext)
            throws ConnectivityServiceException {
        // The manager is given a provider factory below, and it must have that factory before
        // getSecurityProvider is called.
        OAuthSecurityManager securityManager = new OAuthSecurityManager();

        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext == null) {

            // The request scope context is read only so it can be named in the warning.
            Object requestContextKey =
                AdapterExecutionContextRegistry.getAdapterExecutionContext().getRequestScopeContext();
            log(Level.WARNING, "connectivityServiceContext null in context  requestContextKEY " +
                    requestContextKey);
            serviceContext = new ConnectivityServiceContext();
        }

        ConnectivityServiceFactory factory = new ConnectivityServiceFactory(serviceContext);

        AdapterRegistrationService service = factory.getAdapterRegistrationService();

        // The adapter factory is looked up by the plugin id of the auth flow.
        CloudApplicationAdapterFactory adapterFactory =
            service.findAdapterFactoryByApplicationName(authContext.getAuthFlow().getPluginId());

        // Only adapter factories that are AbstractSecurityProviderFactory can supply a provider.
        // Any other factory, or a missing one, gives a ConnectivityServiceException with a fixed
        // message text.
        if (adapterFactory instanceof AbstractSecurityProviderFactory) {
            AbstractSecurityProviderFactory abstractSecurityProviderFactory =
                (AbstractSecurityProviderFactory)adapterFactory;
            securityManager.setSecurityProviderFactory(abstractSecurityProviderFactory.getOAuthSecurityProviderFactory());
            try {
                return securityManager.getSecurityProvider(authContext);
            } catch (Exception e) {
                log(Level.WARNING, "Cannot create a security provider with the given auth context. " + e.getMessage());
                // The original exception is logged but not attached, so the caller sees only the
                // fixed text.
                throw new ConnectivityServiceException("SecurityProviderNotFoundException");
            }
        } else {
            throw new ConnectivityServiceException("SecurityProviderFactoryNotFoundException");
        }

    }

    /**
     * factory method to obtain the handler for the given auth flow. 
     * 
     * @param authContext
     * @return
     * @throws ConnectivityServiceException
     */
    public static OAuthSecurityHandler getSecurityHandler(AuthContext authContext) throws ConnectivityServiceException {
        new OAuthSecurityManager();

        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext == null) {
            serviceContext = new ConnectivityServiceContext();
        }

        ConnectivityServiceFactory factory = new ConnectivityServiceFactory(serviceContext);

        AdapterRegistrationService service = factory.getAdapterRegistrationService();

        // Found by the plugin id, the same way as in getSecurityProvider.
        CloudApplicationAdapterFactory adapterFactory =
            service.findAdapterFactoryByApplicationName(authContext.getAuthFlow().getPluginId());

        if (adapterFactory instanceof AbstractSecurityHandlerFactory) {
            AbstractSecurityHandlerFactory abstractSecurityHandlerFactory =
                (AbstractSecurityHandlerFactory)adapterFactory;
            // Each call asks the factory for a handler, and the caller configures whatever it gets
            // back.
            return abstractSecurityHandlerFactory.getSecurityHandlerFactory().getSecurityHandler();
        } else {
            throw new ConnectivityServiceException("SecurityHandlerNotFoundException");
        }

    }


    /**
     * Obtain all tokens in command line from a curl script. 
     * 
     * @param text
     * @return
     * @throws AuthValidationException 
     */
    public static Iterator<String> getCurlTokens(String text) throws AuthValidationException {
        
        // Guard missing content.
        if(isNull(text)) {
            throw AuthValidationException.nullInputException();
        }
        
        // Stack for quote processing.
        Stack<Integer> quoteStack = new Stack<Integer>();
        // Splits a curl command line on spaces, tabs and line breaks into tokens. A single- or
        // double-quoted section becomes one token without its quotes, so "curl -H 'a b'" gives
        // "curl", "-H" and "a b".
        List<String> curlTokens = new ArrayList<String>();
        
        text = text.trim();
        char[] curl = text.toCharArray();
        int beginQuoteIndex = -1;
        
        for (int i = 0; i < curl.length; i++) {
            
            // A fresh builder for each token means nothing carries over between tokens.
            StringBuilder tb = new StringBuilder();
            
             if(isSpace(curl[i])) {
                 continue;
             }
             
             else if(!isQuote(curl[i])) {
                 
                 //If you are here, begin a capture from the current index.
                 while(i < curl.length && !isSpace(curl[i])) {
                     tb.append(curl[i]);
                     // A word that runs straight into a quote ends just before it, so -H"x" gives
                     // "-H" and then "x". The outer loop's increment then lands on the quote.
                     if(i + 1 < curl.length &&
                             isQuote(curl[i+1])) {
                         break;
                     }
                     i++;
                 }
                 
                 curlTokens.add(tb.toString());
                 continue;
             }
             
             // Char quote found.
             // Path taken only if quote char is found. 
             quoteStack.add(i);
             // Remembers the most recent opening quote, whose index in the trimmed text becomes
             // the error offset.
             beginQuoteIndex = i;
             final char quote = curl[i];
             // Scans for the same quote character that opened the section. The other kind of quote
             // is kept as text, so 'say "hi"' gives say "hi".
             for(i = i + 1; i < curl.length; i++) {
                 if(curl[i] != quote) {
                     tb.append(curl[i]);
                     continue;
                 }
                 
                 // If you are here, end quote found.
                 if(i < curl.length) {
                     if(curl[i] == quote) {
                         // Popping marks the section as closed. When the input ends before the
                         // closing quote, the entry stays on the stack.
                         quoteStack.pop();
                     }
                 }
                 break;
             }
             
             // 1 Quote missing from the entire input.
             if(i > curl.length) {
                 throwMissingQuotesException(beginQuoteIndex, text);
             }
             
             // An empty pair such as '' still adds an empty token.
             curlTokens.add(tb.toString());
        }
        
        // 1 quote missing in the entire input.
        if(!quoteStack.empty()) {
            // Any section left open fails the whole parse, with the offset of the last opening
            // quote and the full trimmed text.
            throwMissingQuotesException(beginQuoteIndex, text);
        }
        return curlTokens.iterator();
    }
    
    private static void throwMissingQuotesException(int errorOffset, String errorFragment)
            throws AuthValidationException{
        AuthValidationException authValidationException = AuthValidationException.missingQuotesException();
        authValidationException.setErrorOffset(errorOffset);
        authValidationException.setErrorFragment(errorFragment);
        throw authValidationException;
    }
    
    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' ;
    }
    
    private static boolean isQuote(char c) {
        return c == '\'' || c == '"' ;
    }
    
    // Trims the value and escapes its double quotes; null becomes empty.
	public static String escapeSequence(final String value) {
		
		if(value != null) {
			
			// For example, " a\"b " becomes a\\"b: the outer spaces are trimmed and the quote is
			// preceded by a backslash.
			return value
					.trim()
					.replace("\"", "\\\"")
					;
		}
		return "";
    }

    /**
     * Creates an AuthContext from its JSON representation. Blank values are skipped.
     * 
     * @param authContextJSONFormat
     * @return
     * @throws Exception
     */
    public static AuthContext getAuthContextFromJSON(String authContextJSONFormat) throws Exception {
        // Lone backslashes are doubled before parsing. A raw \n in a value therefore reaches the
        // map as a backslash followed by n rather than a newline, and an existing \\ decodes to
        // two backslashes.
        authContextJSONFormat = escapedJson(authContextJSONFormat);

        ObjectMapper mapper = new ObjectMapper();
        JsonNode authContextJSON = mapper.readTree(authContextJSONFormat);

        Map<String, String> authContextMap = new HashMap<String, String>();
        Iterator<String> authContextItr = authContextJSON.fieldNames();
        while (authContextItr.hasNext()) {
            String key = authContextItr.next();
            if (key != null) {
                JsonNode jsonVal = authContextJSON.get(key);
                if (jsonVal != null) {
                    // asText gives "" for objects and arrays, so nested values are dropped along
                    // with blank ones, and numbers arrive as text.
                    String val = jsonVal.asText();
                    if (val != null) {
                        val = val.trim();
                        if (val.length() > 0) {
                            authContextMap.put(key, val);
                        }
                    }
                }
            }
        }

        // The context is built from the flat map of trimmed, non-blank values.
        return AuthContextManager.getDefaultAuthContextManager().createAuthContext(authContextMap);
    }

    /**
     * Creates an AccessToken from its JSON representation. Blank values are skipped.
     * 
     * @param accessTokenJSONFormat
     * @return
     * @throws Exception
     */
    public static AccessToken getAccessTokenFromJSON(String accessTokenJSONFormat) throws Exception {
        // Processed the same way as getAuthContextFromJSON: backslashes are escaped, then only
        // trimmed non-blank top-level values are kept.
        accessTokenJSONFormat = escapedJson(accessTokenJSONFormat);

        ObjectMapper mapper = new ObjectMapper();
        JsonNode accessTokenJSON = mapper.readTree(accessTokenJSONFormat);

        Map<String, String> accessTokenMap = new HashMap<String, String>();
        Iterator<String> accessTokenItr = accessTokenJSON.fieldNames();
        while (accessTokenItr.hasNext()) {
            String key = accessTokenItr.next();
            if (key != null) {
                JsonNode jsonVal = accessTokenJSON.get(key);
                if (jsonVal != null) {
                    String val = jsonVal.asText();
                    if (val != null) {
                        val = val.trim();
                        if (val.length() > 0) {
                            accessTokenMap.put(key, val);
                        }
                    }
                }
            }
        }

        return new AccessToken(accessTokenMap);
    }

    /**
     * Doubles every backslash in the JSON that is not followed by a double quote, 
     * leaving escaped quotes untouched.
     * 
     * @param jsonStr
     * @return
     * @throws IllegalArgumentException
     */
    public static String escapedJson(String jsonStr) throws IllegalArgumentException {

        // In regex terms this matches a backslash not followed by a double quote and replaces it
        // with two literal backslashes, so \" is left as an escaped quote. A null jsonStr throws
        // NullPointerException.
        return jsonStr.replaceAll("\\\\(?!\")", "\\\\\\\\");
    }

    private static String buildURLWithQueryParams(String authTokenUrl, Map<String, String> queryMap) {
		if(queryMap != null && !queryMap.isEmpty()){
			// Appends key=value& for each pair with a non-blank key and value, so the result
			// always ends in '&'; for example, base plus {a=1} gives base?a=1&. Values are not
			// encoded, and the order follows the map's iteration.
			StringBuilder authTokenURLWithQueryParams = new StringBuilder().append(authTokenUrl).append("?");
			String key = null, value = null;
			
			Iterator<String> iterator = queryMap.keySet().iterator();
			while(iterator.hasNext()){
				key = iterator.next();
				if(key != null && key.trim().length() > 0){
					value = queryMap.get(key);
					if(value!=null && value.trim().length() > 0) {
						authTokenURLWithQueryParams.append(key).append("=").append(value).append("&");
					}
				}
			}
			return authTokenURLWithQueryParams.toString();
		}else {
		    log(Level.INFO, "empty querymap, may be auth url already contains query params");
		    return authTokenUrl;
		}
	}

	/**
     * Extracts all auth properties from the request that initiated the OAuth Flow.
     * 
     * @param httpRequest
     * @return Map<String, String>
     */
    public static Map<String, String> getAuthProperties(HttpServletRequest httpRequest) {

        HashMap<String, String> authHashMap = new HashMap<String, String>();

        // try-with-resources closes the reader even when parsing fails.
        try (Reader jsonDataReader = getJsonDataReader(httpRequest);) {
            ObjectMapper mapper = new ObjectMapper();
            // A value that is an object or an array makes readValue fail. The failure is logged
            // and the empty map created above is returned.
            authHashMap = mapper.readValue(jsonDataReader, new TypeReference<HashMap<String, String>>() {
            });
        } catch (Exception e) {
            log(Level.WARNING, "Cannot retrieve auth properties from the initiating OAUTH request sent from the connections UI. " +
                    e.getMessage());

        }


        return authHashMap;
    }
    
    
	/**
	 * Copies the request's auth properties into Properties, leaving out null keys. An unreadable
	 * request gives an empty Properties.
	 */
	public static Properties getProperties(HttpServletRequest httpRequest) {
		final Properties props     = new Properties();
		Map<String, String> authProperties
										= getAuthProperties(httpRequest);
		
		
	    String value = null;
        for (String key : authProperties.keySet()) {
        	if(key != null) {
	        	value = authProperties.get(key);
	           
	            if(value == null) {
		            // Properties cannot hold null values.
	                value = "";
	            }
	
	            props.setProperty(key, value);
        	}
        }
		
		return props;
	}
	
	public static String getJsonData(final HttpServletRequest request) {
	    String jb = null;
        
	    // Read JSON FORMAT
	    
	    {
		    // Lines are joined with no separator, so line breaks inside the JSON are lost, but the
		    // JSON's meaning is unchanged.
		    StringBuffer jsonBuffer = new StringBuffer();
		    String line = null;

	        try {
	            BufferedReader reader = request.getReader();
	            while ((line = reader.readLine()) != null) {
	                jsonBuffer.append(line);                	
	            }
	        } catch (Exception e) { e.printStackTrace(); }

	        // A read failure is printed and what was read so far, possibly "", is used.
	        jb = jsonBuffer.toString();
	    }
	    
	    // Read URL_ENCODED_FORM
	    if(CommonUtils.isNull(jb)) {
	    	jb = request.getParameter("json");
	    	// The container has decoded the parameter once; encoding it back makes it read like the raw body.
	    	if (jb != null) jb = URLEncoder.encode(jb, StandardCharsets.UTF_8);
	    }
	    // The "json=" prefix is removed whether the data came from the body or the form parameter;
	    // for example, "json=abc" becomes "abc".
	    if(!CommonUtils.isNull(jb) 
	    		&& jb.startsWith("json=")) {
	    	jb = jb.substring("json=".length());
	    }
	    
	    return jb;
	}

    private static Reader getJsonDataReader(HttpServletRequest request) throws Exception {

        // A form body still holds URL-encoded text at this point.
        String jb = getJsonData(request);        
        if (!CommonUtils.isNull(jb )){

            // Decoding twice means a value encoded twice also ends as plain text: %257B becomes
            // %7B and then {. Both getBytes and InputStreamReader use the platform default
            // charset, so they agree.
            jb = URLDecoder.decode(URLDecoder.decode(jb, "UTF-8"), "UTF-8");

            ByteArrayInputStream bis = new ByteArrayInputStream(jb.getBytes());
            return new BufferedReader(new InputStreamReader(bis));
        }

        // With no data found, the request's own reader is handed back.
        return request.getReader();
    }

    @SuppressWarnings("unused")
	private static Reader getJsonDataReader(Reader postDataReader) throws Exception {

        // Drains the reader, removes every "json=" occurrence and decodes the result twice.
        StringBuffer jb = new StringBuffer();
        String line = null;
        try {
            BufferedReader reader = (BufferedReader)postDataReader;
            while ((line = reader.readLine()) != null)
                jb.append(line);
        } catch (Exception e) { e.printStackTrace(); }

        String jsonFormat = jb.toString();
        if (jsonFormat.contains("json=")) {
            jsonFormat = jsonFormat.replace("json=", "");

            jsonFormat = URLDecoder.decode(URLDecoder.decode(jsonFormat, "UTF-8"), "UTF-8");

            ByteArrayInputStream bis = new ByteArrayInputStream(jsonFormat.getBytes());
            return new BufferedReader(new InputStreamReader(bis));

        }
        return postDataReader;
    }


    /**
     * Default regex or value for each advanced-OAuth credential key, used by
     * insertDefaultsForAdvancedSecurityPolicy. insertDefaults repeats the same literals inline, so
     * a change to a default has to be made in both places.
     */
    static Map<String, String> DefaultCredentialProperties = new HashMap<String, String>() {
        {
            put("$auth_code", "code");
            put("$access_token", "access.[tT]oken");
            put("refreshTokenRequest", "NA");
            put("$refresh_token", "refresh.[tT]oken");
            put("$expiry", "expires_in");
            put("$token_type", "token.?[tT]ype");
            // The ${token_type} and ${access_token} placeholders in this value are filled in once
            // a token is known.
            put("accessTokenUsage", "-H Authorization: ${token_type} ${access_token}");
            put("$flexRegex", "NA");
        }
    };

    public static void insertDefaults(Properties properties) {
        // Only blank keys are filled, so values the user supplied always win. The three-legged set
        // adds $auth_code on top of the two-legged keys, and any other policy leaves the
        // properties untouched.
        String propertyValue = properties.getProperty("securityPolicy");
        
        if(AuthContext.FlowType.CUSTOM_THREE_LEGGED.toString().equals(propertyValue)) {
	    	
	    	// 3 legged 
	        propertyValue = properties.getProperty("$auth_code");
	        if(isNull(propertyValue)) {
	            properties.setProperty("$auth_code", "code");
	        }
	
	        propertyValue = properties.getProperty("$access_token");
	        if(isNull(propertyValue)) {
	            properties.setProperty("$access_token", "access.[tT]oken");
	        }
	
	        propertyValue = properties.getProperty("refreshTokenRequest");
	        if(isNull(propertyValue)) {
	            properties.setProperty("refreshTokenRequest", "NA");
	        }
	        
	        propertyValue = properties.getProperty("$refresh_token");
	        if(isNull(propertyValue)) {
	            properties.setProperty("$refresh_token", "refresh.[tT]oken");
	        }
	
	        propertyValue = properties.getProperty("$expiry");
	        if(isNull(propertyValue)) {
	            properties.setProperty("$expiry", "expires_in");
	        }
	        
	        propertyValue = properties.getProperty("$token_type");
	        if(isNull(propertyValue)) {
	            properties.setProperty("$token_type", "token.?[tT]ype");
	        }
	        
	        propertyValue = properties.getProperty("accessTokenUsage");
	        if(isNull(propertyValue)) {
	            properties.setProperty("accessTokenUsage", "-H Authorization: ${token_type} ${access_token}");
	        }
	        
	        propertyValue = properties.getProperty("$flexRegex");
	        if(isNull(propertyValue)) {
	            properties.setProperty("$flexRegex", "NA");
	        }
	        
        } else if(AuthContext.FlowType.CUSTOM_TWO_LEGGED.toString().equals(propertyValue)) {
        	
        	// 2 Legged
	        propertyValue = properties.getProperty("$access_token");
	        if(isNull(propertyValue)) {
	            properties.setProperty("$access_token", "access.[tT]oken");
	        }
	
	        propertyValue = properties.getProperty("refreshTokenRequest");
	        if(isNull(propertyValue)) {
	            properties.setProperty("refreshTokenRequest", "NA");
	        }
	        
	        propertyValue = properties.getProperty("$refresh_token");
	        if(isNull(propertyValue)) {
	            properties.setProperty("$refresh_token", "refresh.[tT]oken");
	        }
	
	        propertyValue = properties.getProperty("$expiry");
	        if(isNull(propertyValue)) {
	            properties.setProperty("$expiry", "expires_in");
	        }
	        
	        propertyValue = properties.getProperty("$token_type");
	        if(isNull(propertyValue)) {
	            properties.setProperty("$token_type", "token.?[tT]ype");
	        }
	        
	        propertyValue = properties.getProperty("accessTokenUsage");
	        if(isNull(propertyValue)) {
	            properties.setProperty("accessTokenUsage", "-H Authorization: ${token_type} ${access_token}");
	        }
	        
	        propertyValue = properties.getProperty("$flexRegex");
	        if(isNull(propertyValue)) {
	            properties.setProperty("$flexRegex", "NA");
	        }
	        
        }
    }
    
    public static void insertDefaultsForAdvancedSecurityPolicy(ApplicationInstance instance) {
        // Each connection property with a blank string value gets its default from
        // DefaultCredentialProperties. A property name that has no default is set to null.
        for (NVPair nvPair : instance.getConnectionProperty()) {
            String val = null;
            try {
                // If getStringValue throws ClassCastException, val stays null and the property is
                // overwritten with the default as well.
                val = nvPair.getStringValue();
            } catch (ClassCastException ex) {
            }
            if(isNull(val)) {
                nvPair.setStringValue(DefaultCredentialProperties.get(nvPair.getName()));
                
            }
        }
    }

    public static boolean isAdvancedSecurityPolicy(SecurityPolicy policyName, String pluginID) {
        return isAdvancedSecurityPolicy(policyName.getID(), pluginID);

    }
    
    public static boolean isBasicTwoLeggedSecurityPolicy(SecurityPolicy policyName, String pluginID) {
        return isBasicTwoLeggedSecurityPolicy(policyName.getID(), pluginID);
    }

    public static boolean isAdvancedSecurityPolicy(String policyName, String pluginID) {
        // Custom two- or three-legged, resource-owner-password and client-credentials policies
        // count without any lookup. Only when none of these match does the last check query the
        // registration service for the plugin's list.
        return 
        		
        	AuthContext.FlowType.CUSTOM_THREE_LEGGED.toString().equals(policyName) ||
        	AuthContext.FlowType.CUSTOM_TWO_LEGGED.toString().equals(policyName) ||
        	isBasicTwoLeggedSecurityPolicy(policyName, pluginID) ||
            isListedGenericOAuthSecurityPolicy(policyName, pluginID);

    }
    
    /**
     * Only the policy name is compared, so pluginID does not change the result.
     */
    public static boolean isBasicTwoLeggedSecurityPolicy(String policyName, String pluginID) {
        return 
            AuthContext.FlowType.OAUTH_RESOURCE_OWNER_PASSWORD_CREDENTIALS.toString().equals(policyName) ||
        	AuthContext.FlowType.OAUTH_CLIENT_CREDENTIALS.toString().equals(policyName);
        	

    }
    
    public static boolean isThreeLeggedSecurityPolicy(String policyName, String pluginID) {
    	// Authorization-code and custom three-legged policies match by name. Otherwise the
    	// plugin's configured three-legged list is checked.
    	return SecurityPolicy.OAUTH_AUTHORIZATION_CODE_CREDENTIALS.toString().equals(policyName)
    		|| AuthContext.FlowType.CUSTOM_THREE_LEGGED.toString().equals(policyName)
    		|| isListedThreeLeggedSecurityPolicy(policyName, pluginID);
    }

    private static boolean isListedGenericOAuthSecurityPolicy(String policyName, String pluginID) {
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext == null) {
            serviceContext = new ConnectivityServiceContext();
        }
        try {
            ConnectivityServiceFactory factory = new ConnectivityServiceFactory(serviceContext);

            AdapterRegistrationService service = factory.getAdapterRegistrationService();

            AdapterPluginConfig adapterPluginConfig = service.findAdapterPluginConfig(pluginID);
            
            // A comma-separated list compared case-insensitively; for example, "OAUTH_X,OAUTH_Y"
            // accepts "oauth_y". A blank list gives false.
            String genericAuthSupport = adapterPluginConfig.getGenericAuthSupport();
            if (!CommonUtils.isNull(genericAuthSupport)) {

                String[] genericPolicies = genericAuthSupport.split(",");

                for (String listedGenericPolicy : genericPolicies) {
                    if (listedGenericPolicy.equalsIgnoreCase(policyName)) {
                        return true;
                    }
                }
                return false;
            }
        } catch (Exception e) {
            // Any failure, such as a plugin with no config, is logged and the policy is treated as
            // not generic.
            serviceContext.getLogger().log(Level.WARNING, "Marking the security policy as non-generic.");
        }
        return false;
    }

    private static boolean isListedThreeLeggedSecurityPolicy(String policyName, String pluginID) {
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext == null) {
            serviceContext = new ConnectivityServiceContext();
        }
        try {
            ConnectivityServiceFactory factory = new ConnectivityServiceFactory(serviceContext);

            AdapterRegistrationService service = factory.getAdapterRegistrationService();

            AdapterPluginConfig adapterPluginConfig = service.findAdapterPluginConfig(pluginID);
            // Same comma-separated, case-insensitive check as for the generic list, but against
            // the plugin's three-legged list.
            String threeLegSupport = adapterPluginConfig.getOAuth3LeggedSupport();
            
            if (!CommonUtils.isNull(threeLegSupport)) {

                String[] threeLeggedPolicies = threeLegSupport.split(",");

                for (String listedThreeLeggedPolicy : threeLeggedPolicies) {
                    if (listedThreeLeggedPolicy.equalsIgnoreCase(policyName)) {
                        return true;
                    }
                }
                return false;
            }
        } catch (Exception e) {
            serviceContext.getLogger().log(Level.WARNING,
                            "Cannot ascertain if this is a three legged security policy. Marking the security policy as non-3legged.");
        }
        return false;
    }

    public static String replaceAll(String regex, String data, String replacement) {

        // Pattern.quote and quoteReplacement treat both the pattern and the replacement as literal
        // text, so "${state}" is matched as written and a value containing '$' or '\' is inserted
        // unchanged. Every occurrence is replaced.
        Pattern regexPattern = Pattern.compile(Pattern.quote(regex));
        Matcher matcher = regexPattern.matcher(data);
        if (matcher.find()) {
            data = matcher.replaceAll(Matcher.quoteReplacement(replacement));
        }
        return data;
    }    

    private static String getRedirectURL() throws Exception {
        return getPrimaryOrSecondaryURL();
    }
    
	public static String getPrimaryOrSecondaryURL() {

		// The secondary base URL is preferred, and the primary is used only when the secondary is
		// blank.
		String url = CommonUtils.getBaseSecondaryURLs(true);
		if (CommonUtils.isNull(url)) {
			url = CommonUtils.getBaseURLs(true);
		}

		// One trailing slash is removed, so "base/" becomes "base" and the relative redirect path
		// can be appended directly.
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}
	
	public static String generateCSFKey(String instanceCode) throws ConnectivityServiceException {
        // The credential-store key for an instance is the hash of its code, which is how
        // loadClientSecret finds the secret stored for an instance_id.
        return ServiceUtils.hashKey(instanceCode);
	}

	private static String getInstanceId(Map<String, String> queryMap) {
		String instanceId = null;

		if (queryMap != null && !queryMap.isEmpty()) {
			// The lower-case key is used when present, and INSTANCE_ID is only a fallback.
			instanceId = queryMap.get("instance_id");
			if (instanceId == null) {
				instanceId = queryMap.get("INSTANCE_ID");
			}
		}
		return instanceId;
	}
	
    public static void loadClientSecret(Map<String, String> queryMap) {

        // When the submitted client secret is the masked placeholder, it is swapped in queryMap
        // for the secret stored for the instance. Any other value is left as submitted.
        String RESERVED = "*****";
        String CLIENT_SECRET = "client_secret";
        String CSF_MAP = "oracle.cloud.adapter";
        String CLIENT_SECRET_KEY = "authorized_client_secret";
        String CLIENT_SECRET_KEY_1 = "oauth.client.secret";

        if (queryMap != null && !queryMap.isEmpty()) {

            String uClientSecretKey = CLIENT_SECRET;
            // The request is searched in the order client_secret, oauth.client.secret,
            // authorized_client_secret. The store is searched in a different order below.
            String clientSecret = queryMap.get(uClientSecretKey);
                        
            // Checking if any of the client secret keys are populated in the URL-Encoded Form 
            // or JSON.
			if (clientSecret == null) {				
				uClientSecretKey = CLIENT_SECRET_KEY_1;
				clientSecret = queryMap.get(uClientSecretKey);
				
				if (clientSecret == null) {
					uClientSecretKey = CLIENT_SECRET_KEY;
					clientSecret = queryMap.get(uClientSecretKey);					
				}
			}
			
            AuthUtil.log(Level.FINE, "[OAuthInitiation] client secret : " + AuthUtil.mask(clientSecret));

            if (RESERVED.equals(clientSecret)) {

                AuthUtil.log(Level.FINE, "[OAuthInitiation]'*****' is reserved will be loaded by cloud provider.");

                String instanceId = getInstanceId(queryMap);
                // Without an instance id nothing can be looked up, so the placeholder stays in the
                // map.
                if (isNull(instanceId)) {
                    return;
                }
                try {
                    String csfKey = generateCSFKey(instanceId);
                    
                    oracle.cloud.security.oauth.SecurityManager securityManager =
                        oracle.cloud.security.oauth.SecurityManager.getInstance();

                    CredentialStoreFrameworkWrapper csfWrapper = securityManager.getCsfWrapper();

                    Map<String, String> credentialsMap = csfWrapper.getCSFCredentials(CSF_MAP, csfKey);
                    // An empty or missing store entry also leaves the placeholder in place.
                    if (credentialsMap != null && !credentialsMap.isEmpty()) {
                        // The store is read in the order authorized_client_secret,
                        // oauth.client.secret, client_secret.
                        clientSecret = credentialsMap.get(CLIENT_SECRET_KEY);
                        if(CommonUtils.isNull(clientSecret)) {
                            clientSecret = credentialsMap.get(CLIENT_SECRET_KEY_1);
                            if(clientSecret == null) {
                            	clientSecret = credentialsMap.get(CLIENT_SECRET);
                            }
                        }
                        
                        AuthUtil.log(Level.FINE, "[OAuthInitiation] client secret retrieved : " + AuthUtil.mask(clientSecret));
                        
                        // The secret is written back under the same key name the placeholder
                        // arrived under, so the code that reads that key sees the real value.
                        queryMap.put(uClientSecretKey, clientSecret);
                        
                    }
                } catch (Exception e) {
                    AuthUtil.log(Level.SEVERE,
                                 "[OAuthInitiation] Exception while resolving the client_secret." + e.getMessage());
                    // A failure while reading the store stops the OAuth initiation with an
                    // IllegalStateException.
                    throw new IllegalStateException("Cannot initiate OAuth Authorization request. " +
                                                    "Unable to resovled client secret", e);
                }
            }
        }

    }
    
    public static boolean doUseTemplates(Map<String, String> authProperties) {

        if(authProperties.get("SecurityPolicy") != null) {
            // An explicit template-based policy uses templates whatever the feature flag says.
            if(SecurityPolicy.TEMPLATE_BASED.equals(SecurityPolicy.valueOf(authProperties.get("SecurityPolicy")))) {
                return true;
            }
        }
        
        boolean templatesEnabled = CommonUtils.isFeatureEnabled("oic.cloudadapter.adapter.rest.oauth-templates");

        if(!templatesEnabled) {
            return false;
        }

        String plugin_id = authProperties.get("plugin_id");
        String securityPolicy = authProperties.get("SecurityPolicy");

        // For the rest plugin, templates are used when no policy is given or the policy does not
        // contain "CUSTOM"; any other plugin gives false. The contains check is case-sensitive.
        if("rest".equalsIgnoreCase(plugin_id)) {
            // If simple oauth then use template.
            if(securityPolicy == null) {
                return true;
            }

            // If advanced oauth the don't use the template.
            if(securityPolicy.contains("CUSTOM")) {
                return false;
            }

            return true;
        }

        return false;
    }

    public static boolean doExtractTemplates(String securityPolicyName) {

        // Template extraction is gated by a feature flag.
        boolean templatesEnabled = CommonUtils.isFeatureEnabled("oic.cloudadapter.adapter.rest.oauth-templates");
        if (!templatesEnabled) {
            return false;
        }

        // Only policies whose name contains "CUSTOM" lead to template extraction after a token is
        // obtained. A null name throws once the feature flag is on.
        if(securityPolicyName.contains("CUSTOM")) {
            return true;
        }

        return false;
    }

    private static String getTemplateGrantType(String securityPolicy) {

        // Maps the two two-legged policy ids to their grant types, and any other value is returned
        // unchanged.
        if(SecurityPolicy.OAUTH_CLIENT_CREDENTIALS.getID().equals(securityPolicy)) {
            return GrantType.CLIENT_CREDENTIALS.toString();
        }

        if(SecurityPolicy.OAUTH_RESOURCE_OWNER_PASSWORD_CREDENTIALS.getID().equals(securityPolicy)) {
            return GrantType.PASSWORD.toString();
        }

        return securityPolicy;
    }

    private static AuthContext createAuthContext(AuthContextManager contextManager, Map<String, String> authProperties) throws Exception {

        // Stays null until one of the two creation paths below succeeds.
        AuthContext authContext = null;

        // if settings are from template then create the auth context using the
        // template.
        if(doUseTemplates(authProperties)) {

            try {

                AuthUtil.logDebug("[2-legged]  Use templates to create an auth context for oauth. ");
                // The template type comes from OAuthTemplateType, with Default when it is absent.
                OAuthTemplatesFacade.Type type = authProperties.get("OAuthTemplateType") != null ?
                        OAuthTemplatesFacade.Type.valueOf(authProperties.get("OAuthTemplateType")) : OAuthTemplatesFacade.Type.Default;
                OAuthTemplatesFacade templatesFacade = OAuthTemplatesFacade.getTemplatesFacade(type);

                Properties props = new Properties();
                // The lookup key is computed from a Properties copy. A null value in
                // authProperties makes putAll throw, and the catch below then leads to the default
                // path.
                props.putAll(authProperties);
                AuthTemplate authTemplate = templatesFacade.lookupTemplate(type.lookUpKey(props));

                AuthUtil.logDebug("[2-legged] auth template id: " + authTemplate.getId());
                // Now create the auth context using the template.
                authContext = contextManager.createAuthContext(authProperties, authTemplate);
                AuthUtil.logDebug("[2-lggged] Created auth context using template for oauth.");
            } catch (Exception e) {
                // Every failure here, including a missing template, is only logged. authContext
                // stays null and the default path below runs.
                log(Level.SEVERE, "[OAuthInitiation] Exception while loading a template.");
            }
        }

        // Either the template failed above or templates are not in play.
        // In both cases, fall back to the default implementation.
        if(authContext == null) {
            log(Level.FINE, "[OAuthInitiation] Templates not used. Going with the default implementation.");
            authContext = contextManager.createAuthContext(authProperties);
        }


        return authContext;
    }

	private static String getAdminServerNamePort(String url, String host,
			int port) throws Exception {

		ServerPlatformSupport inst   = null;
		Port httpPort                = null;
	    
		try {
		    // A failure to get the platform support instance is logged and rethrown as a plain
		    // Exception with a fixed message.
		    inst = ServerPlatformSupportFactory.getInstance();
		}
		catch (Exception ex) {
			log(Level.INFO, "Error in retrieving the ServerPlatformSupport instance");			
			
			throw new Exception("Error in retrieving the" +
					" ServerPlatformSupport instance");
		}
		if(inst != null) {
			
			try {
				
				// Looks up the admin server's port config by its name.
				String adminServer = inst.getAdminServerName().toString();
				PortConfig portConfig = getPortConfig(inst, adminServer);

				if(portConfig != null && httpPort == null){
					// The SSL port is preferred, and the plain HTTP port is used only when no SSL
					// port is configured.
					httpPort = portConfig.getHttpSslPort();
	
					if(httpPort == null){
						httpPort = portConfig.getHttpPort();
					}
				}
			}catch(Exception ex){					
				log(Level.INFO, "Could not obtain Admin server host and port.");
				throw new Exception("Could not obtain Admin server" +
						" host and port.");
			}
			
			if(httpPort != null){
				
				host 	= httpPort.getHost();
				port 	= httpPort.getPort();
				// Only the returned url reaches the caller. The host and port parameters are local
				// copies.
				url 	= httpPort.getURLString();
			}
		}
		else {
			
			log(Level.INFO, "Could not obtain ServerPlatformSupport object.");			
			throw new Exception("Could not obtain ServerPlatformSupport" +
					" object.");
		}
		 
		return url;
	}

	private static PortConfig getPortConfig(ServerPlatformSupport inst,
			String server) throws Exception {
		
		PortConfig srpConfig 
			= null;
		
		// A null instance gives a null config. A PortabilityLayerException is logged and rethrown
		// as a plain Exception with a fixed message.
		if(inst != null){

			try {
				srpConfig = inst.getPortConfig(server);
			}catch(PortabilityLayerException pl){				
				
				log(Level.INFO, "Could not obtain PortConfig object.");
				throw new Exception("Could not obtain PortConfig" +
						" object.");				
			}
		}

		return srpConfig;
	}
	
	/**
	 * Renames the query paramater names specified by user to the ones used within the system. 
	 * 
	 * @param name -- name as specified in the query params.
	 * @return -- normalized param name
	 */
	public final static String getNormalizedKeyName(String name) {
		// Maps the names used in requests to internal names; for example, "client_id" becomes
		// "oauth.client.id". Unknown names pass through unchanged.
		if (authPropertiesNormalizedNames.containsKey(name)) {
			return authPropertiesNormalizedNames.get(name);
		}
		return name;
	}
	
	/**
	 * The inverse of getNormalizedKeyName. 
	 * 
	 * @param name
	 * @return
	 */
	public final static String denormalizedKeyName(String name) {
		// INSTANCE_ID has no inverse entry, so "instance_id" is returned as it is.
		if (authKeysNormalizedNames.containsKey(name)) {
			return authKeysNormalizedNames.get(name);
		}
		return name;
	}

	/**
	 * Every entry except INSTANCE_ID has its inverse in authKeysNormalizedNames, and the two maps
	 * have to be changed together.
	 */
	private static final  Map<String, String> authPropertiesNormalizedNames = new HashMap<String, String>() {
		{
			put("scope", "oauth.scope");
			put("client_secret", "oauth.client.secret");
			put("client_id", "oauth.client.id");
			put("INSTANCE_ID", "instance_id");
			put("auth_code_url", "authorizationUri");
			put("access_token_url", "oauth.access.token.uri");
		}
	};
	
	private static final  Map<String, String> authKeysNormalizedNames = new HashMap<String, String>() { 
		{
			put("oauth.scope", "scope");
			put("oauth.client.secret", "client_secret");
			put("oauth.client.id", "client_id");
			put("authorizationUri", "auth_code_url");
			put("oauth.access.token.uri", "access_token_url");	
		}
	};

	/**
	 * Wrapper function for getting auth properties, but uses the 
	 * query. 
	 * 
	 * @param query
	 * @return
	 * @throws Exception
	 */
	public static Map<String, String> getAuthProperties(String query) throws Exception {
		// Pairs are split on '&' and then '='. A pair without a value is logged and skipped. Names
		// are normalised and values URL-decoded as UTF-8, so "client_id=a%20b" gives
		// oauth.client.id = "a b".
		StringTokenizer tokenizer = new StringTokenizer(query, "&");
		
		Map<String, String> map = new HashMap<String, String>();
		while(tokenizer.hasMoreTokens()) {
			String param = tokenizer.nextToken();
			
			String[] keyVal = param.split("=");
			
			if(keyVal == null || keyVal.length < 2) {
				log(Level.INFO, "Incorrect query::" + query);
			}
			else {
				map.put(getNormalizedKeyName(keyVal[0]), URLDecoder.decode(keyVal[1], "UTF-8"));
			}
		}
		
		
		// With no authorization URI given, both URIs come from the per-plugin maps in
		// SecurityConstants, keyed by plugin_id. An unknown plugin puts null values in, and a
		// supplied access token URI is overwritten.
		if(!map.containsKey("authorizationUri")) {
			String pluginId = map.get("plugin_id");
			String authCodeURL 
				= SecurityConstants.authURLMap.get(pluginId);
			map.put("authorizationUri", authCodeURL);
			String accessTokenURL 
				= SecurityConstants.accessTokenURLMap.get(pluginId);
			map.put("oauth.access.token.uri", accessTokenURL);
		}
		return map;
	}

	/**
	 * Provide a way for the internal components to request an access token without rest of the 
	 * user interaction.
	 * 
	 * @param properties
	 * @param pluginID
	 * @return
	 * @throws Exception
	 */
	public static AccessToken getTwoLeggedOAuthAccessToken(Properties properties, String pluginID) throws Exception {
        // The steps run in a fixed order: build the context, find the provider, persist the
        // context, get and configure the handler, request the token, store it, optionally refresh
        // it, and optionally extract a template. Each step's failure is wrapped in
        // IllegalStateException, except template extraction, which is only logged.
        AuthUtil.logDebug("[getTwoLeggedOAuthAccessToken] Starting two legged custom oauth flow to obtain an access token.");

        /**
         * STEP A: Create Context.
         */
        AuthContextManager contextManager = AuthContextManager.getDefaultAuthContextManager();

        // Obtain Advanced Properties from input.

        final Map<String, String> advancedAuthProperties = AuthUtil.getAdvancedAuthProperties(properties, pluginID);

        AuthUtil.logDebug("[getTwoLeggedOAuthAccessToken] Creating a new auth context using the conigured properties...");
        AuthUtil.logDebug(advancedAuthProperties);

        // Templates may or may not be used, as decided by doUseTemplates on the advanced
        // properties.
        final AuthContext authContext = createAuthContext(contextManager, advancedAuthProperties);
        AuthUtil.logDebug("[getTwoLeggedOAuthAccessToken] auth context using the conigured properties..." + authContext.toString());
        OAuthSecurityProvider securityProvider = null;
        try {
            securityProvider = getSecurityProvider(authContext);
        } catch (Exception e) {
            AuthUtil.logError("[getTwoLeggedOAuthAccessToken] A Security Provider must be available to obtain an access token.");

            throw new IllegalStateException( "OAUTH security provider is not provided hence generic OAUTH is not supported.", e);
        }

        /**
         * STEP B: Persist the Context.
         */

        try {
            // The context is persisted before any token request.
            contextManager.persist(authContext);
        } catch (Exception e) {
            AuthUtil.logError("[getTwoLeggedOAuthAccessToken] Cannot persist the AuthContext.");
            throw new IllegalStateException("Cannot persist the OAUTH Context. The context is required for OAuth flow" +
                    " to complete.", e);
        }

        OAuthSecurityHandler authSecurityHandler = null;
        /**
         * STEP C: Handle the Context.
         */
        try {
            authSecurityHandler = getSecurityHandler(authContext);
            // The handler receives the caller's raw properties first, and the provider is attached
            // only after the handler lookup has succeeded.
            authSecurityHandler.setProperties(properties);
        } catch (Exception e) {
            AuthUtil.logError("[getTwoLeggedOAuthAccessToken] A Security Provider must be available to proceed with the two legged flow.");
            throw new IllegalStateException("OAUTH security handler is not provided hence generic OAUTH is not supported" +
                    ".", e);
        }
        authSecurityHandler.setSecurityProvider(securityProvider);


        /**
         * STEP D: Request Access Token.
         */
        AccessToken accessToken = null;
        try {
            AuthUtil.logDebug("[getTwoLeggedOAuthAccessToken] Security handler is set. Obtaining access toekn.");
            // Each token obtained is handed to the context manager straight away, before any
            // refresh.
            accessToken = authSecurityHandler.requestAccessToken(true, null);
            contextManager.update(accessToken);
            AuthUtil.logDebug("[getTwoLeggedOAuthAccessToken] OAuth access token obtained.");

            // When the handler supports refresh, the new token is refreshed at once and the
            // refreshed token is stored and returned.
            if(authSecurityHandler.doRefresh()) {
                AuthUtil.logDebug("[getTwoLeggedOAuthAccessToken] Refresh mechanism is supported. " +
                        "Refreshing the access toekn.");
                accessToken = authSecurityHandler.refreshAccessToken(true, accessToken);
                contextManager.update(accessToken);
                AuthUtil.logDebug("[getTwoLeggedOAuthAccessToken] OAuth access token refreshed successfully.");
            }
            // Extraction uses the same context and provider that produced the token.
            if(doExtractTemplates(advancedAuthProperties.get("SecurityPolicy"))) {
                try {
                    OAuthTemplatesFacade templatesFacade = OAuthTemplatesFacade.getDefaultTemplatesFacade();
                    templatesFacade.extractTemplate(authContext, securityProvider);
                } catch (Exception ignorable) {
                    log(Level.SEVERE, "[OAuthCallback] Cannot extract a template." + ignorable);
                }
            }

        } catch (Exception e) {
            AuthUtil.logError("[getTwoLeggedOAuthAccessToken] Exception while initiating the Auth Flow. Cannot " +
                    "request OAuth access token.");

            throw new IllegalStateException( "Cannot request OAuth access token.", e);
        }

        return accessToken;

	}
	
	public static Map<String, String> getAccessTokenForRefresh(String url, Map<String, String> credentials) throws Exception {
		
        // Posts a form with grant_type=refresh_token and the stored refresh token to url, and
        // parses the JSON reply into a map.
        MultivaluedMap<String, String> formParameters = new MultivaluedHashMap<String, String>();
        formParameters.add("refresh_token", credentials.get("refresh_token"));
        formParameters.add("grant_type", "refresh_token");
     
        String clientAuthentication = credentials.get("clientAuthentication");
        final String clientId = credentials.get("oauth.client.id");
        final String clientSecret = credentials.get("oauth.client.secret");

        AdapterRestHttpRequest.Builder requestBuilder = null;
        // Client credentials go in a Basic Authorization header only when clientAuthentication is
        // exactly "client_credentials_as_header". Otherwise they go in the form as client_id and
        // client_secret.
        if(clientAuthentication != null && clientAuthentication.equals("client_credentials_as_header")) {
            requestBuilder = new AdapterRestHttpRequest.Builder().url(url).header("Content-Type", "application/x-www-form-urlencoded").post(formParameters);
            requestBuilder.header("Authorization",
                                  OAuthUtil.getHttpBasicAuthenticationHeader(clientId, clientSecret));
        } else {
            formParameters.add("client_id", clientId);
            formParameters.add("client_secret", clientSecret);
            requestBuilder = new AdapterRestHttpRequest.Builder().url(url).header("Content-Type", "application/x-www-form-urlencoded").post(formParameters);
        }
        
        AdapterRestHttpRequest request = requestBuilder.build();

        AdapterRestHttpClient restClient = new AdapterRestHttpClientFactory().getAdapterRestHttpClient();

        AdapterRestHttpResponse response =  restClient.execute(request);

        String output = null;
        if(response != null) {
            output = response.readEntity(String.class);

            // The response body carries tokens; only the status is logged.
            log(Level.FINE, "Response Status : " + response.getStatus()); 

            // Any status of 300 or more, redirects included, throws with the response body in the
            // message.
            if(response.getStatus() >= 300) {
                throw new Exception("Request token call got error: : " + output);
            }
        }

        ObjectMapper mapper = new ObjectMapper();

        Map<String, String> accessToken = mapper.readValue(output, Map.class);
        
        return accessToken;
	}

	/**
	 * When encoding is required, the value is URL-encoded as UTF-8, so "a b+c" becomes "a+b%2Bc".
	 * Otherwise it is returned unchanged.
	 */
	public static String processToken(final String originalValue, boolean isRequiredURLEncoded) throws Exception {
        // Encode 
        if(isRequiredURLEncoded) {
            return URLEncoder.encode(originalValue, "UTF-8");
        } else {
        	return originalValue;
    	}
	}
	
	/**
	 * Returns the properties for the template indexers; currently unchanged. 
	 * 
	 * @param authProps
	 * @return
	 */
    public static Map<String, String> prepareTemplateProperties(Map<String, String> authProps) {
        // The same map object is returned, so changes the caller makes to the result also change
        // authProps.
        return authProps;
	}

}

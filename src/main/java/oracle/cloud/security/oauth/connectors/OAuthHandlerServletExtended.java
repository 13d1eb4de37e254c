/*
 * Handles the browser redirect that ends an OAuth consent flow, exchanges the returned code or
 * verifier for tokens, and stores them in the credential store under a SHA-256 hex key of the
 * instance id. doGet first looks for a correlation id, either polled from the session or taken
 * from a correlation token in the query string. When it finds one, doGenericOAuthFlow runs a
 * context-based authorization code exchange through a security handler and provider. Otherwise
 * doGetOld relies on attributes the initiating request left in the HTTP session and dispatches on
 * the stored HTTP_METHOD to handleGet or handlePost. Every completed route writes either a PNG
 * success image or HTML-encoded error text to the response.
 */
package oracle.cloud.security.oauth.connectors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.urlconnection.HttpURLConnectionFactory;
import com.sun.jersey.client.urlconnection.URLConnectionClientHandler;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.UriBuilder;

import oracle.cloud.adapter.api.util.NetworkUtil;
import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connectivity.NVPair;
import oracle.cloud.connectivity.services.ConnectivityServiceException;
import oracle.cloud.security.oauth.SecurityManager;
import oracle.cloud.security.oauth.client.AccessToken;
import oracle.cloud.security.oauth.client.AuthCorrelation;
import oracle.cloud.security.oauth.client.AuthToken;
import oracle.cloud.security.oauth.client.OAuthSecurityHandler;
import oracle.cloud.security.oauth.client.OAuthSecurityProvider;
import oracle.cloud.security.oauth.client.context.AuthContext;
import oracle.cloud.security.oauth.client.context.AuthContextManager;
import oracle.cloud.security.oauth.client.template.OAuthTemplatesFacade;
import oracle.cloud.security.oauth.client.util.OAuthUtil;
import oracle.cloud.security.oauth.constants.SecurityConstants;
import oracle.cloud.security.oauth.constants.SecurityParam;
import oracle.cloud.security.oauth.oauth10.OAuth10Service;
import oracle.cloud.security.oauth.oauth10.OAuth10aSignatureUtil;
import oracle.cloud.security.oauth.oauth10.OAuthToken;
import oracle.tip.adapter.api.CredentialStoreFrameworkWrapper;

/**
 * Serves GET and POST callbacks alike; each request reads its inputs from its own session, its
 * parameters and the credential store.
 */
public class OAuthHandlerServletExtended extends HttpServlet {

	
       /**
        * Number of session reads getCorrelationId makes; with waits of 0, 2000 and 4000 ms before
        * them, a missing attribute costs about 6 seconds before the fallback.
        */
       private static final int MAX_RETRIES = 3;
	protected Logger _soaLogger = Logger.getLogger("oracle.soa.adapter");

	/**
	 * Classpath resource name, resolved relative to this class's package, sent as the PNG reply on
	 * success.
	 */
	private static String CONSENT_SUCCESS = "consent_success.png";

    // ADOBE ESIGN RELATED CONSTANTS
    private static final String ADOBE_ESIGN = "adobeesign";
    /**
     * Used both as the request parameter read in handlePost and as the key stored with the
     * credentials.
     */
    private static final String API_ACCESS_POINT = "api_access_point";

    /**
     * Appended to the API access point with no separator.
     */
    private static final String ADOBE_TOKEN_URL = "oauth/token";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse resp)
			throws ServletException, IOException {
		_soaLogger.log(Level.INFO, "[OAuthCallback] Generic OAUTH Flow callback received.");
		String localID = null;
		try {
			// On internal compute the id is read once from a session created if absent; elsewhere
			// the attribute may arrive late, so it is polled and, failing that, taken from a
			// correlation token in the query string.
			if (CommonUtils.isInternalCompute()) {
				localID = (String) request.getSession(true).getAttribute("localId");
			} else {
			        localID = getCorrelationId("localId", request);
                                if (OAuthUtil.isNull(localID)) {
                                    _soaLogger.log(Level.FINE, " Could not find the localId in the session. Attempting to pull from the url.");
                                    localID = getLookupId(request);
                                }
			}
		} catch (Exception e) {
			//ignore retrieval exception
			_soaLogger.log(Level.SEVERE, "[OAuthCallback] Exception while retrieving attribute localID from the http session."+e.getMessage());
		}finally{
			// Runs whether or not retrieval succeeded, so a localId is consumed by one callback;
			// getSession(true) creates a session when none exists.
			request.getSession(true).removeAttribute("localId");
		}
		
		// Blank ids count as absent and send the request down the session-based path.
		if (localID != null && localID.trim().length()>0) {
			try {
				// this is generic OAuth Context based Authirization Code Flow
				doGenericOAuthFlow(request, resp, localID);
			} catch (Exception e) {
				// Only logged here, because doGenericOAuthFlow writes the error text to the
				// response before it throws.
				_soaLogger.log(Level.SEVERE, "[OAuthCallback] Exception during Generic OAuth Flow.");
			}
		} else {
			// old session based approach
			doGetOld(request, resp); 
		}
	}

	
    /**
     * Looks up the auth context saved under localID, then runs the code exchange: the handler gets
     * its provider and the request properties, reads the code, trades it for an access token and
     * refreshes it when doRefresh asks. Each token is saved through the same context manager. A
     * failing step writes an HTML error to the response and throws ConnectivityServiceException
     * wrapping the cause; success writes the consent image.
     */
    public void doGenericOAuthFlow(HttpServletRequest request, HttpServletResponse resp, String localID) throws ServletException, IOException, ConnectivityServiceException {
        AuthContext authContext = null;
        AuthContextManager contextManager = new AuthContextManager(null);
        try {
            authContext = contextManager.lookupAuthContext(localID);
        } catch (Exception e) {
            populateResponseForFailed(resp, "Cannot lookup the Generic OAuth Context. Authorization Failed: " + e.getMessage());
            _soaLogger.log(Level.SEVERE, "[OAuthCallback] Cannot lookup the Generic OAuth Context." + e.getMessage());
            throw new ConnectivityServiceException(e);
        }
        // now perform Authorization Code Flow, passing to it the locally obtained Augmented Context (e.g. OAuth Application credentials, etc.) 
        if (authContext == null) {
            _soaLogger.log(Level.SEVERE, "[OAuthCallback] Generic OAuth Context is NULL.");
            throw new ConnectivityServiceException("generic oauth context is null");
        }
        OAuthSecurityProvider securityProvider = OAuthUtil.getSecurityProvider(authContext);
        OAuthSecurityHandler oAuthSecurityHandler = OAuthUtil.getSecurityHandler(authContext);
        // Provider and properties are set before the handler is asked for any token.
        oAuthSecurityHandler.setSecurityProvider(securityProvider);
        oAuthSecurityHandler.setProperties(OAuthUtil.getProperties(request));
        AuthToken authToken = null;
        AccessToken accessToken = null;
        try {
            _soaLogger.log(Level.INFO, "[OAuthCallback] Security handler is set. Retrieving the Auth Code from the callback request.");
            authToken = oAuthSecurityHandler.retrieveAuthToken(request, authContext);
        } catch (Exception e) {
            populateResponseForFailed(resp, "Cannot retrieve the Auth Code. Authorization Failed: " + e.getMessage());
            _soaLogger.log(Level.SEVERE, "[OAuthCallback] Cannot retrieve the Auth Code.");
            throw new ConnectivityServiceException(e);
        }
        try {
            _soaLogger.log(Level.INFO, "[OAuthCallback] Exchanging the AuthCode for an AccessToken.");
            accessToken = oAuthSecurityHandler.requestAccessToken(true, authToken);
            // Saved at once, so the first token reaches contextManager.update even if the refresh
            // below then fails.
            contextManager.update(accessToken);
        } catch (Exception e) {
            populateResponseForFailed(resp, "Cannot obtain an access token. Authorization Failed: " + e.getMessage());
            _soaLogger.log(Level.SEVERE, "[OAuthCallback] Cannot obtain an access token.");
            throw new ConnectivityServiceException(e);
        }
        if (oAuthSecurityHandler.doRefresh()) {
            try {
                System.out.println("REQUESTING Refresh token -----------");
                // The refreshed token replaces accessToken and is saved again, so the last update
                // call carries the newest token.
                accessToken = oAuthSecurityHandler.refreshAccessToken(true, accessToken);
                contextManager.update(accessToken);
            } catch (Exception e) {
                populateResponseForFailed(resp, "Cannot refresh an access token. Authorization Failed: " + e.getMessage());
                _soaLogger.log(Level.SEVERE, "[OAuthCallback] Cannot refresh an access token.");
                throw new ConnectivityServiceException(e);
            }
        }
        if (doExtractTemplates() && accessToken.isValid()) {
            // try to subscribe to all available meta-data templates
            try {
                OAuthTemplatesFacade templatesFacade = OAuthTemplatesFacade.getDefaultTemplatesFacade();
                templatesFacade.extractTemplate(authContext, securityProvider);
            } catch (Exception ignorable) {
                // ignore any exceptions
                _soaLogger.log(Level.SEVERE, "[OAuthCallback] Cannot extract a template." + ignorable);
            }
        }
        populateResponseForSuccess(resp, CONSENT_SUCCESS);
    }

	/**
	 * Metadata template extraction is currently disabled.
	 */
	private boolean doExtractTemplates() {
    	return false;
	}

	/**
	 * 
	 * Old Implementation. Routes the callback based on the session attributes and request parameters.
	 */
	public void doGetOld(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try {
			// A provider-reported error ends the flow, e.g. error "access_denied" with description
			// "User cancelled" gives "Authorization Failed: access_denied. User cancelled".
			if (req.getParameter("error") != null) {
				StringBuffer message = new StringBuffer();
				message = message.append("Authorization Failed: ")
						.append(req.getParameter("error")).append(".");
				if (req.getParameter("error_description") != null) {
					message = message.append(" ").append(
							req.getParameter("error_description"));
				}
				_soaLogger.log(Level.SEVERE, message.toString());
				populateResponseForFailed(resp, message.toString());
				return;
			}
			HttpSession session = null;
			String httpMethod = null;
			if (CommonUtils.isInternalCompute()) {
				ServletContext servletContext = this.getServletContext();
				String code = req.getParameter("code");
				String state = req.getParameter("state");
				// On internal compute the session is found through a servlet-context attribute
				// keyed by the state parameter, falling back to the caller's existing session,
				// which getSession(false) does not create.
				session = (HttpSession) servletContext.getAttribute(state);
				if (session == null) {
					session = req.getSession(false);
				}
				httpMethod = (String) session.getAttribute("HTTP_METHOD");
			} else {
			        // Elsewhere HTTP_METHOD is polled from the request's session, as localId is in
			        // doGet.
			        httpMethod = getCorrelationId("HTTP_METHOD", req);
				session = req.getSession();
			}
			// A missing HTTP_METHOD means nothing tied this callback to an initiating request.
			if (httpMethod == null) {
				throw new Exception(
						"The callback could not be correlated with the initiating request. Please re-initiate the 'provide consent' flow.");
			}
			// Any value other than exactly "POST", including "post", takes the GET route.
			if (httpMethod.equals("POST")) {
				this.handlePost(session, req);
			} else {
				this.handleGet(session, req);
			}
			populateResponseForSuccess(resp, CONSENT_SUCCESS);
		} catch (Exception e) {
			// Exceptions from either handler end here as an HTML-encoded error message.
			populateResponseForFailed(resp, "Authorization Failed: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Copies the named resource to the response in 1 KB chunks; both streams close when the copy
	 * ends, which commits the response.
	 */
	private void populateResponseForSuccess(HttpServletResponse resp, String filepath) throws IOException {
		resp.setContentType("image/png");
		try (InputStream in = this.getClass().getResourceAsStream(filepath); OutputStream outputStream = resp.getOutputStream()) {
			byte[] buf = new byte[1024];
			int len = 0;

			// read returns -1 only at end of stream, so a zero-length read just loops again.
			while ((len = in.read(buf)) >= 0) {
				outputStream.write(buf, 0, len);
			}
		}
	}
	
	private void populateResponseForFailed(HttpServletResponse resp, String message) throws IOException {
		resp.setContentType("text/html");
                // Translate html tags to html entities to prevent XSS
                resp.getWriter().println(CommonUtils.getHtmlEncodedString(message));
	}
			
	/**
	 * POST callbacks follow the same route as GET ones.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	}

	/**
	 * Exchanges the callback for tokens using settings the initiating request stored in the
	 * session, and persists them under the hashed INSTANCE_ID. The token URL picks the route: two
	 * OAuth 1.0a markers and an account-specific OAuth 1.0a variant are matched by substring in
	 * that order, and any other URL gets an OAuth 2.0 style query-string GET. Returns an empty
	 * string on every path that completes.
	 */
	public String handleGet(HttpSession session, HttpServletRequest request)
			throws Exception {
		String accessTokenUrl = (String) session.getAttribute("access_token_url");
		//fetch required params
		String clientId = (String) session.getAttribute("client_id");
		String clientSecret = (String) session.getAttribute("client_secret");
		// prepare security param - to support web service
		SecurityParam securityParam = IntiateOAuthServletExtended.getSecurityParam(accessTokenUrl);
		// Substring match, so the marker may appear anywhere in the URL; the first matching branch
		// wins.
		if(accessTokenUrl.indexOf("trello")>=0){
			String verifier  = request.getParameter("oauth_verifier");
			String signMethod = (String) session.getAttribute("SIGN_METHOD");
			String version = (String) session.getAttribute("VERSION");
			String httpMethod = (String) session.getAttribute("HTTP_METHOD");
			OAuth10aSignatureUtil signatureUtil = new OAuth10aSignatureUtil();
			OAuth10Service service = new OAuth10Service();
			String timeStamp = signatureUtil.getTimeStamp();
			String nonce = signatureUtil.generateNonce();
			OAuthToken authToken = (OAuthToken) session.getAttribute("OAuthToken");
			// LinkedHashMap keeps insertion order, so the parameters reach getToken in the order
			// they are put.
			Map<String, String> accessParams = new LinkedHashMap<>();
			accessParams.put("oauth_consumer_key", clientId);
			accessParams.put("oauth_timestamp", timeStamp);
			accessParams.put("oauth_nonce",nonce);
			accessParams.put("oauth_signature_method",signMethod);
			accessParams.put("oauth_version",version);
			accessParams.put("oauth_token",authToken.getToken());
			accessParams.put("oauth_verifier",verifier);
			// Signed with the consumer secret and the request-token secret held in the session's
			// OAuthToken.
			OAuthToken token  = service.getToken(accessParams, httpMethod, accessTokenUrl, clientSecret, authToken.getTokenSecret());
			String accessToken = token.getToken();
			String csfKey = null ;
			String instanceCode = (String) session.getAttribute("INSTANCE_ID");
			// The key is the hex SHA-256 of INSTANCE_ID, so one instance always maps to the same
			// credential entry; a null INSTANCE_ID leaves csfKey null.
			String val = getCSFKey(instanceCode);
			if (val != null && val.trim().length()>0) {
				csfKey = val;
			}
			// This exchange yields no refresh token, so an empty one is passed and
			// persistClientSecurityDetail skips it.
			persistClientSecurityDetail(clientId, clientSecret, accessToken, "", csfKey, null);
			return "";
		}
		if(accessTokenUrl.indexOf("evernote")>=0){
			OAuth10Service service = new OAuth10Service();
			// Unlike the branch above, the token is URL-decoded before it is stored.
			String accessToken = getEvernoteAccessToken(session, request, service);
			String csfKey = null ;
			String instanceCode = (String) session.getAttribute("INSTANCE_ID");
			String val = getCSFKey(instanceCode);
			if (val != null && val.trim().length()>0) {
				csfKey = val;
			}
			persistClientSecurityDetail(clientId, clientSecret, accessToken, "", csfKey, null);
			return "";
		}
		
		// Netsuite specific Oauth handling
		if (accessTokenUrl.indexOf("netsuite") >= 0) {
			String accessTokenUrlTemplate = (String) session.getAttribute("access_token_url");
			String accountId = request.getParameter("company");
			// The company parameter is required; it is trimmed and lower-cased before going into
			// the URL template, e.g. " Acme " becomes "acme".
			String tokenUrl = SecurityConstants.getNetsuiteAccountSpecificUrl(accessTokenUrlTemplate,accountId.trim().toLowerCase());
			OAuthToken token = getNetsuiteOAuthToken(session, request, tokenUrl);
			Map<String, String> props = getNetsuitePersistentProperties(session, request, token);
			String instanceCode = (String) session.getAttribute("INSTANCE_ID");
			// Here the key is passed on without the blank check, so a missing INSTANCE_ID gives a
			// null key.
			String csfKey = getCSFKey(instanceCode);
			persistNetsuiteProperties(csfKey, props);
			return "";
		}

		String csfKey = null ;
		String instanceCode = (String) session.getAttribute("INSTANCE_ID");
		String val = getCSFKey(instanceCode);
		if (val != null && val.trim().length()>0) {
			csfKey = val;
		}
		// Each entry names a parameter and the source of its value; see handleQueryParam.
		Map<String, String> mapAccessCode = securityParam
				.getRequiredParamForAccessToken();
		// Every parameter is followed by "&", so the finished URL ends with one, e.g.
		// "?code=x&grant_type=y&".
		StringBuilder sbr = new StringBuilder(accessTokenUrl).append("?");
		_soaLogger.log(Level.FINE, "GET Request Params");
		for (Iterator<String> iterator = mapAccessCode.keySet().iterator(); iterator
				.hasNext();) {
			String keyStr = iterator.next();
			handleQueryParam(sbr, request, session, mapAccessCode, keyStr);
		}
		String body = get(sbr.toString());
		String accessToken = "";
		String refreshToken = "";
		// A body starting with "{" is read as JSON; anything else as form-encoded text.
		if (body.startsWith("{")) {
			ObjectMapper mapper = new ObjectMapper();
			Map<String, Object> map = mapper.readValue(body, Map.class);
			accessToken = (String) map.get("access_token");
			refreshToken =  (String) map.get("refresh_token");;
		}
		else {
			// For "access_token=abc&expires=3600" start is 0 and end 16, giving "abc"; with no "&"
			// the rest of the body is taken, and with no key the token is null and persisting
			// fails.
			int start = body.indexOf("access_token=");
			int end = body.indexOf("&", start);
			accessToken = start < 0 ? null : body.substring(start
				+ "access_token=".length(), end < 0 ? body.length() : end);
		}
		persistClientSecurityDetail(clientId, clientSecret, accessToken, refreshToken, csfKey, null);

		String path = (String) session.getAttribute("path");
		return "";
	}

	/**
	 * Builds the same signed OAuth 1.0a access-token request as handleGet's first branch from
	 * session state and the oauth_verifier parameter, and returns the token URL-decoded as UTF-8.
	 * The passed service signs and sends the request; the session must hold an OAuthToken.
	 */
	public String getEvernoteAccessToken(HttpSession session,
			HttpServletRequest request, OAuth10Service service) throws Exception {
		String verifier = request.getParameter("oauth_verifier");
		String signMethod = (String) session.getAttribute("SIGN_METHOD");
		String version = (String) session.getAttribute("VERSION");
		String httpMethod = (String) session.getAttribute("HTTP_METHOD");
		String clientId = (String) session.getAttribute("client_id");
		String clientSecret = (String) session.getAttribute("client_secret");
		OAuthToken authToken = (OAuthToken) session.getAttribute("OAuthToken");
		String accessTokenUrl = (String)session.getAttribute("access_token_url");
		OAuth10aSignatureUtil signatureUtil = new OAuth10aSignatureUtil();
		String timeStamp = signatureUtil.getTimeStamp();
		String nonce = signatureUtil.generateNonce();

		Map<String, String> accessParams = new LinkedHashMap<>();
		accessParams.put("oauth_consumer_key", clientId);
		accessParams.put("oauth_timestamp", timeStamp);
		accessParams.put("oauth_nonce", nonce);
		accessParams.put("oauth_signature_method", signMethod);
		accessParams.put("oauth_version", version);
		accessParams.put("oauth_token", authToken.getToken());
		accessParams.put("oauth_verifier", verifier);
		OAuthToken token = service.getToken(accessParams, httpMethod, accessTokenUrl,
				clientSecret, authToken.getTokenSecret());
		String accessToken = token.getToken();
		accessToken = URLDecoder.decode(accessToken, "UTF-8");
		
		return accessToken;

	}
	
	/**
	 * Reads the same session values as the other OAuth 1.0a paths but calls the accessTokenUrl
	 * passed in, so the account-specific URL is used; the returned OAuthToken carries both token
	 * and token secret.
	 */
	private static OAuthToken getNetsuiteOAuthToken(HttpSession session, HttpServletRequest request, String accessTokenUrl) throws Exception {
		String clientId = (String) session.getAttribute("client_id");
		String signMethod = (String) session.getAttribute("SIGN_METHOD");
		String version = (String) session.getAttribute("VERSION");
		String verifier = request.getParameter("oauth_verifier");
		String httpMethod = (String) session.getAttribute("HTTP_METHOD");
		String clientSecret = (String) session.getAttribute("client_secret");
		OAuthToken authToken = (OAuthToken) session.getAttribute("OAuthToken");

				
		OAuth10Service service = new OAuth10Service();
		
		OAuth10aSignatureUtil signatureUtil = new OAuth10aSignatureUtil();
		String timeStamp = signatureUtil.getTimeStamp();
		String nonce = signatureUtil.generateNonce();
		

		Map<String, String> accessParams = new LinkedHashMap<>();
		accessParams.put("oauth_consumer_key", clientId);
		accessParams.put("oauth_timestamp", timeStamp);
		accessParams.put("oauth_nonce", nonce);
		accessParams.put("oauth_signature_method", signMethod);
		accessParams.put("oauth_version", version);
		accessParams.put("oauth_token", authToken.getToken());
		accessParams.put("oauth_verifier", verifier);
		
		return service.getToken(accessParams, httpMethod, accessTokenUrl,
				clientSecret, authToken.getTokenSecret());
	}
	
	/**
	 * Collects the five values stored for the account-specific route; the account id is taken from
	 * the company parameter as given, not lower-cased.
	 */
	private Map<String, String> getNetsuitePersistentProperties(HttpSession session, HttpServletRequest request, OAuthToken token) throws Exception {
		// fetch the properties to persist for netsuite
		
		Map<String, String> hashMap = new HashMap<String, String>();
		
		String accountId = request.getParameter("company");
		String clientId = (String) session.getAttribute("client_id");
		String clientSecret = (String) session.getAttribute("client_secret");
		
		hashMap.put("oauth_token", token.getToken());
		hashMap.put("oauth_token_secret", token.getTokenSecret());
		hashMap.put("oauth_consumer_key", clientId);
		hashMap.put("oauth_consumer_secret", clientSecret);
		hashMap.put("account", accountId);
		
		return hashMap;
		
	}
	
	/**
	 * Writes props unchanged to the CSF map under csfKey, with none of the checks or key renaming
	 * of persistClientSecurityDetail.
	 */
	private static void persistNetsuiteProperties(String csfKey, Map<String, String> props) throws Exception {
		SecurityManager securityManager = SecurityManager.getInstance();
	    CredentialStoreFrameworkWrapper csfWrapper = securityManager.getCsfWrapper();
	    csfWrapper.storeCSFCredentials(SecurityConstants.CSF_MAP, csfKey, props, false);
	    
	}
	
	/**
	 * Exchanges the callback for tokens with a form POST and stores them as handleGet's default
	 * route does, but also rejects a blank body or a JSON error field. Returns an empty string.
	 */
	public String handlePost(HttpSession session, HttpServletRequest request)
			throws Exception {
		String clientId = (String) session.getAttribute("client_id");
		String clientSecret = (String) session.getAttribute("client_secret");
		String accessTokenUrl = (String) session.getAttribute("access_token_url");
        String adobeApiAccessPoint = null;
        // if this is one of Adobe e-Sign OAuth providers, read the API Access Point
        // from the request and construct the Access Token URL from it
        if (SecurityConstants.accessTokenURLMap.get(ADOBE_ESIGN).equals(accessTokenUrl)) {
            adobeApiAccessPoint = request.getParameter(API_ACCESS_POINT);
            accessTokenUrl = adobeApiAccessPoint + ADOBE_TOKEN_URL;
        }
        // prepare security param - to suppor web service
        SecurityParam securityParam = IntiateOAuthServletExtended
                .getSecurityParam(accessTokenUrl);
        
        String csfKey = null ;
        String instanceCode = (String) session.getAttribute("INSTANCE_ID");
		String val = getCSFKey(instanceCode);
		if (val != null && val.trim().length()>0) {
			csfKey = val;
		}
        
		Map<String, String> mapAccessCode = securityParam
				.getRequiredParamForAccessToken();
		// Values are added raw; Jersey form-encodes them when posting.
		MultivaluedMapImpl values = new MultivaluedMapImpl();
		_soaLogger.log(Level.FINE, "Post Payload");
		for (Iterator<String> iterator = mapAccessCode.keySet().iterator(); iterator
				.hasNext();) {
			String keyStr = iterator.next();
			handlePostParam(values, request, session, mapAccessCode, keyStr);
		}
		// Travels in the form map only as a signal: post removes it before sending.
		String clientAuthentication = (String) session.getAttribute("clientAuthentication");
		if(clientAuthentication!=null && clientAuthentication.length()>0){
			values.add("clientAuthentication", clientAuthentication);
		}
		String body = post(accessTokenUrl, values);
		String accessToken = "";
		String refreshToken = "";
		
		// A blank body is treated like no response and raises an error.
		if (body != null && body.trim().length()!=0) {
			
			if (body.startsWith("{")) {
				ObjectMapper mapper = new ObjectMapper();
				Map<String, Object> map = mapper.readValue(body, Map.class);
                // An error field in the JSON aborts before any token is stored.
                if (map.containsKey("error")) {
                    throw new Exception("Failed to get access token, error:" + map.get("error"));
                }
	
				accessToken = (String) map.get("access_token");
				refreshToken =  (String) map.get("refresh_token");;
			}
			else {
				int start = body.indexOf("access_token=");
				int end = body.indexOf("&", start);
				accessToken = start < 0 ? null : body.substring(start
					+ "access_token=".length(), end < 0 ? body.length() : end);
			}
			// adobeApiAccessPoint is null outside the ADOBE_ESIGN case, so api_access_point is
			// stored only there.
			persistClientSecurityDetail(clientId, clientSecret, accessToken, refreshToken, csfKey, adobeApiAccessPoint);
		}
		else {
			throw new Exception("Access Token Response is Null");
		}

		String path = (String) session.getAttribute("path");
		return "";
	}

	/**
	 * Posts formParameters as application/x-www-form-urlencoded through a Jersey client whose
	 * connections come from NetworkUtil.createConnectionWithSunHandler, and returns the body
	 * joined into one line. The status is only logged, so an error status still hands its body to
	 * the caller to parse.
	 */
	public String post(String url, MultivaluedMapImpl formParameters)
			throws IOException {
		ClientResponse response = null;
		ClientConfig clientConfig = new DefaultClientConfig();
		URLConnectionClientHandler handler = new URLConnectionClientHandler(new ExtHttpUrlConnFactory());		
		Client client = new Client(new URLConnectionClientHandler(new HttpURLConnectionFactory() {
            @Override
			public HttpURLConnection getHttpURLConnection(URL url)
                    throws IOException {
                return (HttpURLConnection) NetworkUtil.createConnectionWithSunHandler(url);
            }
        }));

		_soaLogger.log(Level.FINE, "Url : "+ url);
		WebResource service = client.resource(UriBuilder.fromUri(url).build());
		
		String clientAuthentication = null;
		// The clientAuthentication entry is removed first so it never reaches the provider.
		if(formParameters.containsKey("clientAuthentication")){
			clientAuthentication = formParameters.get("clientAuthentication").get(0);
			formParameters.remove("clientAuthentication");
		}
		
		// In header mode client_id and client_secret must be in the form; they go into an HTTP
		// Basic header and also stay in the body.
		if(clientAuthentication!=null && clientAuthentication.equals("client_credentials_as_header"))
			response = service.type("application/x-www-form-urlencoded").header("Authorization", OAuthUtil.getHttpBasicAuthenticationHeader(formParameters.get("client_id").get(0).toString(), formParameters.get("client_secret").get(0).toString())).post(ClientResponse.class, formParameters);
		else
			response = service.type("application/x-www-form-urlencoded").post(ClientResponse.class, formParameters);
		String str = null;
		StringBuilder sbr = new StringBuilder("");
		try (BufferedReader br = new BufferedReader(new InputStreamReader(
				response.getEntityInputStream()))) {
			// readLine drops line terminators, so a multi-line body is joined into one line.
			while ((str = br.readLine()) != null) {
				sbr.append(str);
			}
		}
		_soaLogger.log(Level.FINE, "Response Status : "+ response.getStatus());
		return sbr.toString();
	}
    
	
        /**
         * Same client setup as post, but issues a GET on the full URL, query string included, and
         * returns the body joined into one line; the status is only logged.
         */
        public String get(String url) throws IOException {
		ClientResponse response = null;
		ClientConfig clientConfig = new DefaultClientConfig();
		URLConnectionClientHandler handler = new URLConnectionClientHandler(new ExtHttpUrlConnFactory());		
		Client client = new Client(new URLConnectionClientHandler(new HttpURLConnectionFactory() {
            @Override
			public HttpURLConnection getHttpURLConnection(URL url)
                    throws IOException {
                return (HttpURLConnection) NetworkUtil.createConnectionWithSunHandler(url);
            }
        }));

		// the query string carries client credentials, so only the base url is logged
		_soaLogger.log(Level.FINE, "Url :"+ url.split("\\?")[0]);
		WebResource service = client.resource(UriBuilder.fromUri(url).build());
		response = service.get(ClientResponse.class);
		try (InputStream is = response.getEntityInputStream()) {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
				String str = null;
				StringBuilder sbr = new StringBuilder("");
				while ((str = br.readLine()) != null) {
					sbr.append(str);
				}
				_soaLogger.log(Level.FINE, "Response Status : "+ response.getStatus());
				return sbr.toString();
			}
		}
	}

	/**
	 * Appends keyStr and its resolved value as a query parameter to sbr.
	 */
	private void handleQueryParam(StringBuilder sbr,
			HttpServletRequest request, HttpSession session,
			Map<String, String> mapAccessCode, String keyStr) {
		// The map value selects the source: the session attribute named keyStr, the request
		// parameter named keyStr, the session id, or else the map value itself as a literal.
		String valueFromMap = mapAccessCode.get(keyStr);
		String urlPartVal = "";

		if (valueFromMap.equals(SecurityConstants.FROM_SESSION)) {
			urlPartVal = (String) session.getAttribute(keyStr);
		} else if (valueFromMap.equals(SecurityConstants.FROM_REQUEST_PARAM)) {
			urlPartVal = request.getParameter(keyStr);
		} else if (valueFromMap.equals(SecurityConstants.SESSION_ID)) {
			urlPartVal = session.getId();
		} else {
			urlPartVal = valueFromMap;
		}
		_soaLogger.log(Level.FINE, "Key :"+ keyStr);
		// String.valueOf turns a missing value into the text "null"; the value is UTF-8
		// URL-encoded, e.g. key "code" with "a b" appends "code=a+b&".
		sbr.append(keyStr).append("=").append(URLEncoder.encode(String.valueOf(urlPartVal), StandardCharsets.UTF_8)).append("&");
	}

	/**
	 * Adds keyStr and its resolved value to the form parameters.
	 */
	private void handlePostParam(MultivaluedMapImpl multiValueMap,
			HttpServletRequest request, HttpSession session,
			Map<String, String> mapAccessCode, String keyStr) {
		// Same source rules as handleQueryParam, but the value is left unencoded and may be null.
		String valueFromMap = mapAccessCode.get(keyStr);
		String urlPartVal = "";
		if (valueFromMap.equals(SecurityConstants.FROM_SESSION)) {
			urlPartVal = (String) session.getAttribute(keyStr);
		} else if (valueFromMap.equals(SecurityConstants.FROM_REQUEST_PARAM)) {
			urlPartVal = request.getParameter(keyStr);
		} else if (valueFromMap.equals(SecurityConstants.SESSION_ID)) {
			urlPartVal = session.getId();
		} else {
			urlPartVal = valueFromMap;
		}
		_soaLogger.log(Level.FINE, "Key :"+ keyStr);
		multiValueMap.add(keyStr, urlPartVal);
	}

	private static class ExtHttpUrlConnFactory implements
			HttpURLConnectionFactory {

		/**
                 * Opens the connection through an HTTP proxy on port 80.
                 */
				@Override
			public HttpURLConnection getHttpURLConnection(URL url)
					throws IOException {
				Proxy p = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
						"proxy.example", 80));
				return (HttpURLConnection) url.openConnection(p);
			}
	}

	/**
	 * Stores client id and secret under both the authorized_client_* and oauth.client.* names,
	 * plus the access token, in one CSF entry under csfKey. The API access point is added when
	 * CommonUtils.isNull does not report it absent, and the refresh token only when non-blank. Any
	 * exception is printed and rethrown unchanged.
	 */
	private static void persistClientSecurityDetail(String clientId,
			String clientSecret, String access_token, String refresh_token, String csfKey, String additionalProperty) throws Exception {
		try {
			// Null and blank tokens are rejected with distinct messages; a form-encoded body
			// without access_token gives the null case.
			if (access_token == null) {
				throw new Exception("Failed to store access token, null");
			}
			if (access_token.trim().isEmpty()) {
				throw new Exception("Failed to store access token, empty");
			}


			SecurityManager securityManager = SecurityManager.getInstance();
			CredentialStoreFrameworkWrapper csfWrapper = securityManager.getCsfWrapper();
			Map<String, String> map = new HashMap<String, String>();
			map.put("authorized_client_id", clientId);
			map.put("oauth.client.id", clientId);
			map.put("authorized_client_secret", clientSecret);
			map.put("oauth.client.secret", clientSecret);
			map.put("access_token", access_token);
            if (!CommonUtils.isNull(additionalProperty)) {
                map.put(API_ACCESS_POINT, additionalProperty);
            }
			if (refresh_token!=null && !refresh_token.trim().isEmpty()) {
				map.put("refresh_token", refresh_token);
			}
			csfWrapper.storeCSFCredentials(SecurityConstants.CSF_MAP, csfKey, map, false);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

    /**
     * Returns null for a null instanceCode, otherwise the 64-character hex digest from hashKey,
     * which every persist path here uses as the CSF key.
     */
    public static String getCSFKey(String instanceCode) throws Exception {
		 if (instanceCode==null)
			 return null;
		 return hashKey(instanceCode);
	}
    
    private static String hashKey(String key) throws Exception {
	    MessageDigest sha2 = MessageDigest.getInstance("SHA-256");
	    // getBytes uses the platform default charset, so the digest is taken over those bytes.
	    byte[] secureHash = sha2.digest(key.getBytes());
	    return toHex(secureHash);
    }
    
    private static final char[] hexTable = {
    	'0', '1', '2','3', '4', '5','6', '7', '8', '9',
    	'a', 'b', 'c','d', 'e', 'f'
    	};

    /**
     * Writes two lowercase hex digits per byte, high nibble first: byte 0xAB becomes digit 171,
     * giving hexTable[10] 'a' then hexTable[11] 'b'. A 32-byte SHA-256 digest becomes 64
     * characters.
     */
    private static String toHex(byte[] source) {
    	char[] hexOutput = new char[source.length << 1];  	
    	int digit = -1;
    	for (int i=0; i < source.length; i++) {    		
    		// Masking with 0xFF maps negative bytes to 0 to 255, so each nibble index stays within
    		// 0 to 15.
    		digit = source[i] & 0xFF ;
    		hexOutput[i*2] = hexTable[digit >>> 4];
    		hexOutput[i*2+1] = hexTable[ (digit & 0x0F)];
    	}    	
    	return new String(hexOutput);   	
    }
    
    /**
     * Reads correlationAttribute from the request's session up to MAX_RETRIES times, sleeping
     * 2000*i ms before read i, i.e. 0, 2000 and 4000 ms. Returns the first non-null value, or null
     * after the last read; getSession() creates a session when none exists, and an interrupted
     * sleep propagates.
     */
    private String getCorrelationId(String correlationAttribute, HttpServletRequest request) throws InterruptedException {
        String correlationId = null;
        for (int i = 0; i < MAX_RETRIES; i++) {
            HttpSession session;

            if (correlationId != null) {
                return correlationId;
            } else {
                _soaLogger.log(Level.INFO, " Did not find the " + correlationAttribute + " in the session yet. Waiting for " + 2000 * i + " milliseconds to check again.");
                Thread.sleep(2000 * i);

                session = request.getSession();
                correlationId = (String) session.getAttribute(correlationAttribute);
            }
        }
        return correlationId;
    }

	/**
	 * The whole query string is URL-decoded and split into name/value pairs, and each value is
	 * tried as an AuthCorrelation. The first pair whose name equals the correlation parameter that
	 * value declares yields its correlation value. Returns null when there is no query string or
	 * no pair matches.
	 */
	public String getLookupId(HttpServletRequest request) {
        //get localid from the url query parameters
		_soaLogger.log(Level.FINE, " Attempting to correlate based on a token in the url.");
		String queryString = request.getQueryString();
		if(OAuthUtil.isNull(queryString)){
			_soaLogger.log(Level.FINE, " Cannot correlate as the url doesn't have a query string.");
			return null;
		}
	    try {
	    	queryString = URLDecoder.decode(queryString, StandardCharsets.UTF_8.name());
			} catch (UnsupportedEncodingException e) {
				// On failure the raw query string is used as is.
				_soaLogger.log(Level.FINE, queryString+ " cannot be url decoded."+e.getMessage());
			}
        AuthCorrelation authCorr = null;
        for (NVPair nvPair : OAuthUtil.getQueryParamsAsList(queryString)) {
			try {
				authCorr = AuthCorrelation.getInstance(nvPair.getStringValue());
	    		if (nvPair.getName().equals(authCorr.getCorrelationParam())) {
	    			_soaLogger.log(Level.FINE, authCorr.toString());
	    			return authCorr.getCorrelationValue();
	    		}  
			} 
			catch (Exception iae) {
				// just ignore an exception.
				// not all parameters is the url are correlation based.
				_soaLogger.log(Level.FINE, nvPair.getStringValue()+ " is not a correlation id."+iae.getMessage());
			}
        }
        return null;        
    }
	
    /**
     * Reads the CSF entry under csfKey and returns its clientAuthentication value, or null when it
     * is absent or empty.
     */
    public static String getClientAuthentication(String csfKey) throws Exception {
		String clientAuthentication = null;
		SecurityManager securityManager = SecurityManager.getInstance();
		CredentialStoreFrameworkWrapper csfWrapper = securityManager .getCsfWrapper();
		
		Map<String, String> credentials = csfWrapper.getCSFCredentials(SecurityConstants.CSF_MAP, csfKey);
		if(credentials.containsKey("clientAuthentication") && credentials.get("clientAuthentication")!= null && credentials.get("clientAuthentication").length()>0){
			clientAuthentication = credentials.get("clientAuthentication");
		} 
		return clientAuthentication;
	}
}

/*
 * Starts an OAuth authorization-code flow for a connection by redirecting the browser to the
 * provider's consent page, using one of three paths. doPost reads either a URL-encoded "json"
 * parameter or a "query" parameter that holds a whole URL, and doGet reads its own raw query
 * string. When the properties ask for templates, doTemplatedAuth and initiateTemplatedOAuth build
 * and persist an AuthContext and hand the redirect to an OAuthSecurityHandler. Otherwise
 * doFormerOAuth builds the provider URL itself from a SecurityParam chosen by matching text in the
 * authorization URL. That path also stores client credentials and endpoint URLs in the HTTP
 * session so a later callback can read them.
 */
package oracle.cloud.security.oauth.connectors;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.adapter.common.security.oauth.AuthUtil;
import oracle.cloud.connectivity.SecurityPolicy;
import oracle.cloud.security.oauth.client.OAuthSecurityHandler;
import oracle.cloud.security.oauth.client.OAuthSecurityProvider;
import oracle.cloud.security.oauth.client.context.AuthContext;
import oracle.cloud.security.oauth.client.context.AuthContextManager;
import oracle.cloud.security.oauth.client.template.OAuthTemplatesFacade;
import oracle.cloud.security.oauth.client.template.binding.AuthTemplate;
import oracle.cloud.security.oauth.client.util.OAuthUtil;
import oracle.cloud.security.oauth.constants.SecurityConstants;
import oracle.cloud.security.oauth.constants.SecurityParam;
import oracle.jrf.Port;
import oracle.jrf.PortConfig;
import oracle.jrf.PortabilityLayerException;
import oracle.jrf.ServerPlatformSupport;
import oracle.jrf.ServerPlatformSupportFactory;

public class IntiateOAuthServletExtended extends HttpServlet
{
    /**
     * Session attribute key; updateOAuthUrl stores it in the session but never appends it to the
     * provider URL.
     */
    public static final String INSTANCE_ID = "INSTANCE_ID";
    /**
     * Name of the JVM system property that, on-premises, overrides the base of the OAuth redirect
     * URI.
     */
    private static final String REDIRECT_URL = "redirect.url";
    private static final String PLUGIN_ID = "plugin_id";
    /**
     * Plugin id whose authorization URL gets its "secure." host label replaced by the account
     * subdomain in addDomainForOAuthUrl.
     */
    private static final String ADOBE_ESIGN ="adobeesign";
    private static final String ADOBE_ESIGN_KEY = "echosign.com";
    /**
     * Connection property holding that subdomain; the next constant and ADOBE_ESIGN_KEY mark the
     * start and the end of the host text that is replaced.
     */
    private static final String PROPERTY_SUBDOMAIN ="subdomain";
    private static final String ADOBE_ESIGN_SECURE = "secure";
    public static final String CLIENT_SECRET = "client_secret";
    
    /**
     * Protected and non-final, so a subclass may swap it; most logging calls below test it for
     * null first.
     */
    protected Logger _soaLogger = Logger.getLogger("oracle.soa.adapter");
    
    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @SuppressWarnings("unchecked")
    @Override
    public void doPost(HttpServletRequest request,
                          HttpServletResponse response) throws ServletException, IOException {
                // Exceptions from decoding, JSON parsing or the templated flow are all rethrown as
                // IOException. The generic and former flows below run outside this try.
                try {
                    if (request.getParameter("json") != null) {
                        // The json value is URL-decoded again and must be a flat JSON object of
                        // string values, or parsing fails.
                        Map<String, String> props =
                            new ObjectMapper().readValue(URLDecoder.decode(request.getParameter("json"), "UTF-8"),
                                                         new TypeReference<HashMap<String, String>>() {
                            });
                        // Only the templated case returns early. Without the template flag, the
                        // same json still goes to the generic flow through isGeneric below.
                        if (OAuthUtil.doUseTemplates(props)) {
                            doTemplatedAuth(request, response, props);
                            return;
                        }
                    }
                } catch (Exception e) {
                    throw new IOException(e);
                }
                // continue to support Former OAUTH flow
                // look for a JSON param in the request, if it's there then generic oauth
                // is used else former oauth from query params is used.
                if (isGeneric(request)) {
                    initiateGenericOAuth(request, response);
                }
                else {
                    initiateFormerOAuth(request, response);
                }
    }
    
    /**
     * Picks the flow from which parameter is present: json means generic and wins when both are
     * sent, query means former, and neither throws.
     */
    protected boolean isGeneric(HttpServletRequest request) throws UnsupportedOperationException {
        String val = request.getParameter("json");
        if (val != null) {
            return true;
        } else {
            val = request.getParameter("query");
            if (val != null) {
                return false;
            }
        }
        
        throw new UnsupportedOperationException("Init servlet doesn't support the oauth mechanism used by the connection UI. It can either be json or query.");
    }

    /**
     * Builds the AuthContext straight from the request and then runs the same provider, persist
     * and redirect sequence that the templated path uses.
     */
    private void initiateGenericOAuth(HttpServletRequest request,
                                      HttpServletResponse response) throws ServletException,
                                                                           IOException {

        if (_soaLogger != null) {
            _soaLogger.log(Level.INFO,
                           "[OAuthInitiation] Initiating Generic OAUTH Flow.");
        }

        // A fresh manager per request, unlike doTemplatedAuth, which uses the shared default
        // manager.
        AuthContextManager contextManager = new AuthContextManager(null);
        AuthContext authContext = null;
        try {
            // create the auth context which will be populated/updated by the
            // security handler and persisted so it can be referenced throughout the
            // oauth flow.
            authContext = contextManager.createAuthContext(request);
        } catch (Exception e) {
            if (_soaLogger != null) { // SEVERE
                _soaLogger.log(Level.SEVERE,
                               "[OAuthInitiation] Cannot create an AuthContext from the http request.");
            }
            // Failures are logged at SEVERE and rethrown unchecked, so the container reports them
            // and no redirect is sent.
            throw new IllegalStateException("Cannot create an AuthContext from the http request.",
                                            e);
        }

        initiateTemplatedOAuth(contextManager, authContext, request, response, true);
    }
    
    /**
     * Needs this call order: resolve the provider, persist the context, obtain the handler and
     * give it the request properties, attach the provider, then start the flow. Each failing step
     * logs SEVERE and throws IllegalStateException with the cause attached.
     */
    private void initiateTemplatedOAuth(AuthContextManager contextManager, AuthContext authContext, HttpServletRequest request, HttpServletResponse response, boolean enableTemplatesExtraction) {
        // an OAUTH security provider is mandatory to proceed.
        OAuthSecurityProvider securityProvider = null;
        try {
            // The provider is resolved first, so a context that names no usable provider fails
            // before anything is persisted.
            securityProvider = OAuthUtil.getSecurityProvider(authContext);
        } catch (Exception e) {
            if (_soaLogger != null) { // SEVERE
                _soaLogger.log(Level.SEVERE,
                               "[OAuthInitiation] A Security Provider must be available to proceed with provide consent flow.");
            }
            throw new IllegalStateException("OAUTH security provider is not provided hence generic OAUTH is not supported.",
                                            e);
        }
        
        // persist the auth context before the security handler is set up;
        // the context is required for the authorization flow to complete.
        OAuthSecurityHandler authSecurityHandler = null;
        try {
            contextManager.persist(authContext);
        } catch (Exception e) {
            if (_soaLogger != null) { // SEVERE
                _soaLogger.log(Level.SEVERE,
                               "[OAuthInitiation] Cannot persist the AuthContext.");
            }
            throw new IllegalStateException("Cannot persist the OAUTH Context. The context is required for OAuth Authorization flow to complete.",
                                            e);
        }
        
        try {
            // The handler is chosen from the context, and its properties are read from the
            // request, not from the context.
            authSecurityHandler = OAuthUtil.getSecurityHandler(authContext);
            authSecurityHandler.setProperties(OAuthUtil.getProperties(request));
        } catch (Exception e) {
            if (_soaLogger != null) { // SEVERE
                _soaLogger.log(Level.SEVERE,
                               "[OAuthInitiation] A Security Provider must be available to proceed with provide consent flow.");
            }
            throw new IllegalStateException("OAUTH security provider is not provided hence generic OAUTH is not supported.",
                                            e);
        }
        
        // Must be set before initiateAuthFlow, which uses the provider to build the authorization
        // request.
        authSecurityHandler.setSecurityProvider(securityProvider);
        try {
            if (_soaLogger != null) {
                _soaLogger.log(Level.INFO,
                               "[OAuthInitiation] Security handler is set. Initiating Authorization request.");
                // initiateAuthFlow writes the redirect to the response, so nothing else may be
                // written to it afterwards.
                authSecurityHandler.initiateAuthFlow(request, response,
                                                     authContext);
                _soaLogger.log(Level.FINE,
                               "[OAuthInitiation] OAuth Authorization request initiated. The user has been redirected to authenticate and provide consent.");
            }
        } catch (Exception e) {
            if (_soaLogger != null) { // SEVERE
                _soaLogger.log(Level.SEVERE,
                               "[OAuthInitiation] Exception while initiating the Auth Flow.");
            }
            throw new IllegalStateException("Cannot initiate OAuth Authorization request.",
                                            e);
        }
    }


    /**
     * Takes the URL carried in the query parameter, parses its query string into a map and fills
     * in the client secret. It then tries templates and falls back to the hand-built URL.
     */
    private void initiateFormerOAuth(HttpServletRequest request,
                                     HttpServletResponse response) throws ServletException,
                                                                          IOException {
        try {
            // handleQuery also fills in the endpoint URLs and the redirect_uri, so the map is
            // complete before any branch runs.
            Map<String, String> queryMap = handleQuery(getQueryStringinForm(request));
            // here we need to check whether templates are to be used or not.
            OAuthUtil.loadClientSecret(queryMap);
            if (OAuthUtil.doUseTemplates(queryMap)) {
                try{
                    // Any Throwable from the template path, including an Error, is caught here, so
                    // a missing or broken template degrades to the former flow instead of failing.
                    doTemplatedAuth(request, response, queryMap);
                }catch(Throwable t){
                    // log and continue
                    _soaLogger.log(Level.FINE, "[OAuthInitiation] Exception while loading a template. Performing former oauth.", t);
                    doFormerOAuth(queryMap, request, response);
                }
            }
            else {
                AuthUtil.logDebug("[initOAuth] Templates are disable. Using former oauth");
                doFormerOAuth(queryMap, request, response);
            }
        } catch (Exception e) {
            if (_soaLogger != null) { // SEVERE
                _soaLogger.log(Level.SEVERE,
                               "[OAuthInitiation] Exception while initiating the Auth Flow.",e);
            }
            // Any other failure, including one from doFormerOAuth setup, becomes an
            // IllegalStateException with the cause logged.
            throw new IllegalStateException("Cannot initiate OAuth Authorization request.",
                                            e);
        }
    }

    /**
     * Turns a flat property map into a template-backed AuthContext and then reuses
     * initiateTemplatedOAuth. It mutates props in place, so the caller's map changes too.
     */
    private void doTemplatedAuth(HttpServletRequest request,
                                    HttpServletResponse response,
                                    Map<String, String> props) throws Exception{
        AuthUtil.logDebug("[initFormerOAuth]Using templates");
        // Must run before the lookup, because it may adjust the keys the template and context
        // creation read.
        OAuthUtil.prepareTemplateProperties(props);
        OAuthTemplatesFacade templatesFacade = OAuthTemplatesFacade.getDefaultTemplatesFacade();
        // The template is found from the authorization endpoint URL, with "Authorization" as the
        // second argument.
        AuthTemplate authTemplate = templatesFacade.lookupTemplate(props.get("auth_code_url"), "Authorization");
        // Forces the authorization-code policy whatever the caller sent, so the context is created
        // for the consent flow.
        props.put("SecurityPolicy", SecurityPolicy.OAUTH_AUTHORIZATION_CODE_CREDENTIALS.getID());
        AuthContextManager contextManager = AuthContextManager.getDefaultAuthContextManager();
        AuthContext authContext = contextManager.createAuthContext(props, authTemplate);
        AuthUtil.logDebug("[initFormOAuth] using auth template with id: ]" + authTemplate.getId());
        initiateTemplatedOAuth(contextManager, authContext, request, response, false);
    }

    /**
     *  Code to extract query string from the form request parameter.
     * @param request
     * @return the query part of the URL given in the "query" parameter
     * @throws MalformedURLException 
     */
    protected String getQueryStringinForm(HttpServletRequest request) throws MalformedURLException {

         String ret = null;

         Map<String, String[]> parameterMap = request.getParameterMap();

         String[] qs = parameterMap.get("query");
         if (qs != null && qs.length > 0) {
             // Uses the platform default charset because this single-argument decode overload
             // takes no charset.
             final String decode = URLDecoder.decode(qs[0]);
             // Throws MalformedURLException when the decoded text is not an absolute URL.
             URL url = new URL(decode);
             ret = url.getQuery();
         }
         else
         throw new IllegalArgumentException("Cannot find the params to perform oauth.");
         
         
         return ret;
    }

    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected void doGet(HttpServletRequest req,
                         HttpServletResponse resp) throws ServletException,
                                                          IOException {
        try {
            // The GET query string goes straight into the former flow. No template check and no
            // client-secret loading happen here, unlike initiateFormerOAuth.
            Map<String, String> queryMap = handleQuery(req.getQueryString());
            doFormerOAuth(queryMap, req, resp);
        } catch (Exception e) {
            // Exceptions are only printed here, so the client gets whatever the response already
            // holds.
            e.printStackTrace();
        }
    }
    
    /**
     * First leg of the hand-built flow. It checks the scopes of the Google plugins, applies the
     * LinkedIn and NetSuite defaults, then either redirects to the provider or asks for the
     * missing credentials with an HTML form.
     */
    protected void doFormerOAuth(Map<String, String> oauthParams,HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            if( performScopeValidation(oauthParams)){
                if(!isScopeValid(oauthParams)){
                    // The scope list comes from the same map isScopeValid used, so it lists
                    // exactly the scopes that would have been accepted.
                    List<String> scope = SecurityConstants.scopeMap.get(oauthParams.get(PLUGIN_ID));
                    populateResponseForFailed(resp, "Authorization Failed" + " : Valid Scopes = " +scope.toString() );
                    return;
                }
            }
            // first leg of the OAuth flow
            setDefaultScopes(oauthParams);
            // Both credentials must be present, even as blanks. The NetSuite TBA defaults set them
            // to a single space so that case always redirects.
            if(oauthParams.get("client_id")!=null && oauthParams.get("client_secret")!=null)
            {
                // A session is created if absent, because updateOAuthUrl stores credentials and
                // endpoints there for the callback leg.
                HttpSession session = req.getSession(true);
                // Falls back to the Google authorization endpoint when no auth_code_url is known;
                // updateOAuthUrl uses the same fallback to pick its SecurityParam.
                StringBuilder oauthUrl = new StringBuilder(oauthParams.get("auth_code_url") == null  ? SecurityConstants.GoogleSecurityConstants.AUTHORIZATION_URL  :  oauthParams.get("auth_code_url"));
                oauthUrl.append("?");
                // Appends key=value& pairs after the "?", for example
                // ?client_id=abc&redirect_uri=https%3A%2F%2Fh%2Fcb&, leaving a trailing ampersand.
                updateOAuthUrl(oauthUrl,oauthParams,session);
                // for Adobe eSignature the "secure." host part is replaced by the account subdomain
                addDomainForOAuthUrl(oauthUrl,oauthParams);
                // The domain rewrite must happen after the parameters are appended, because it
                // edits only the host text, which lies before the "?".
                resp.sendRedirect(oauthUrl.toString());
            }
            else
            {
                // The form submits back to the relative path initoauth as a GET, so its fields
                // reach doGet as a query string.
                PrintWriter pw = resp.getWriter();
                pw.println("<html><head lang=\"en\">    <meta charset=\"UTF-8\">    <title>Security Detail</title></head><body><h1 style=\"font-family:Comic Sans Ms;text-align=\"center\";font-size:20pt;color:#00FF00;>Some of Security Detail is missing, Please Enter the details</h1><style>.mandatory{color:red;}</style><form name=\"securityDetail\" action=\"initoauth\">    <table style=\"width:50%\">        <tr>            <td>Client Id</td>            <td><input type=\"text\" name=\"client_id\"/></td>            <td><span class=\"mandatory\">*Required</span></td>        </tr>        <tr>            <td>Client Secret</td>            <td><input type=\"password\" name=\"client_secret\"/></td>            <td><span class=\"mandatory\">*Required</span></td>        </tr>        <tr>            <td>Redirect URI</td>            <td><input type=\"text\" name=\"redirect_uri\"/></td>            <td><span class=\"mandatory\">*Required</span></td>        </tr>        <tr>            <td>Scope</td>            <td><input type=\"text\" name=\"scope\"/></td>            <td><span class=\"mandatory\">*Required</span></td>        </tr>        <tr>            <td>Path to persist access token.</td>            <td><input type=\"text\" name=\"path\"/></td>            <td><span class=\"mandatory\">*Required</span></td>        </tr>    </table>    <input type=\"submit\"  value=\"Process\"/>    <input type=\"reset\" value=\"Cancel\"/></form></body></html>");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The error page shows the exception message, HTML-escaped.
            respondWithError(req, resp, e);
        }
    }

    private void addDomainForOAuthUrl(StringBuilder oauthUrl, Map<String, String> oauthParams) {
        if(ADOBE_ESIGN.equals(oauthParams.get(PLUGIN_ID))){
            String domain = oauthParams.get(PROPERTY_SUBDOMAIN);
            // A blank or whitespace-only subdomain leaves the URL unchanged.
            if(domain != null && !CommonUtils.isNull(domain.trim())) {
                int start = oauthUrl.indexOf(ADOBE_ESIGN_SECURE);
                int end = oauthUrl.indexOf(ADOBE_ESIGN_KEY);
                // If either marker is missing the URL is left as is.
                if (start > -1 && end > -1) {
                    oauthUrl.replace(start, end, domain + "." );
                }
            }

        }
    }

    /**
     * Fills the session and the URL from the provider's required-parameter map. Each entry's value
     * is a literal default or a marker saying where the real value comes from.
     */
    private void updateOAuthUrl(StringBuilder sbr,Map<String, String> queryMap,HttpSession session) throws Exception {
        final String url = queryMap.get("auth_code_url") == null ? SecurityConstants.GoogleSecurityConstants.AUTHORIZATION_URL : queryMap.get("auth_code_url");
        // The URL default matches the one in doFormerOAuth, so both pick the same SecurityParam.
        SecurityParam securityParam = getSecurityParam(url);

        if(securityParam.isParamsUpdateRequired())
        {
            try{
                // Provider-specific updates may add to the URL and session first. A failure is
                // only logged at INFO and the common parameters are still appended.
                securityParam.updateParams(sbr, queryMap, session);
            }catch(Exception ex){
                if (_soaLogger != null) {
                    _soaLogger.log(Level.INFO,
                                    "Failed to update parameters" + ex.getMessage());
                } 
            }
        }
        Map<String, String> mapAccessCode = securityParam.getRequiredParamForAuthCode();
        for(String keyStr : mapAccessCode.keySet())
        {
            // Credential and endpoint keys are always saved to the session, with the request value
            // preferred over the provider default.
            if(keyStr.equals("client_id")||keyStr.equals("client_secret")||keyStr.equals("auth_code_url")
               ||keyStr.equals("access_token_url")||keyStr.equals("HTTP_METHOD")||keyStr.equals("redirect_uri")||keyStr.equals(INSTANCE_ID)||keyStr.equals("api_key")){
                // The session is set before handleQueryParam, so a FROM_SESSION marker for
                // client_id or redirect_uri reads the value just stored.
                session.setAttribute(keyStr, queryMap.get(keyStr) == null ? mapAccessCode.get(keyStr) : queryMap.get(keyStr));
                // Of those keys only client_id, redirect_uri and api_key reach the URL. The
                // secret, the endpoint URLs, HTTP_METHOD and INSTANCE_ID stay in the session only.
                if(!keyStr.equals("auth_code_url") && !keyStr.equals("access_token_url")
                   && !keyStr.equals("client_secret") &&!keyStr.equals("HTTP_METHOD") &&!keyStr.equals(INSTANCE_ID)) {
                    handleQueryParam(sbr, queryMap, session, mapAccessCode, keyStr);
                }
            }else  {
                // Every other required key, such as scope or response_type, is appended using its
                // marker or its literal value.
                handleQueryParam(sbr, queryMap, session, mapAccessCode, keyStr);
            }
        }
        // Saved only when sent, so the callback can tell how to present the client credentials.
        if(queryMap.containsKey("clientAuthentication"))
        {
            session.setAttribute("clientAuthentication", queryMap.get("clientAuthentication"));
        }
    }

    /**
     * Resolves one URL parameter from the marker in mapAccessCode and appends it URL-encoded as
     * UTF-8, followed by "&".
     */
    private void handleQueryParam(final StringBuilder sbr, final Map<String, String> queryMap,
                                 final HttpSession session, final Map<String, String> mapAccessCode,
                                 final String keyStr) {
        String valueFromMap = mapAccessCode.get(keyStr);
        String urlPartVal = "";
        // The marker is compared before falling back to using the map value itself, so a literal
        // default is only used when it matches none of the three markers.
        if(valueFromMap.equals(SecurityConstants.FROM_SESSION))
        {
            urlPartVal = (String)session.getAttribute(keyStr);
        }else if(valueFromMap.equals(SecurityConstants.FROM_REQUEST_PARAM))
        {
            urlPartVal = queryMap.get(keyStr);
        }else if(valueFromMap.equals(SecurityConstants.SESSION_ID))
        {
            // Sending the session id, for example as a state value, lets the callback match the
            // response to this session.
            urlPartVal = session.getId();
        }else{
            urlPartVal = valueFromMap;
        }
        // Encoding keeps characters such as ":" "/" and " " in a redirect URI or scope from
        // breaking the query, so "a b" becomes "a+b".
        sbr.append(keyStr).append("=").append(URLEncoder.encode(String.valueOf(urlPartVal), StandardCharsets.UTF_8)).append("&");
    }

    /**
     * Parses a&-separated query into a map, then fills in the endpoint URLs from plugin_id when
     * auth_code_url is absent. It always overwrites redirect_uri with this server's callback URL.
     * query must not be null.
     */
    private Map<String, String> handleQuery(String query) throws Exception {
        StringTokenizer tokenizer = new StringTokenizer(query,"&");
        Map<String,String> map  =  new HashMap<String,String>();
        while(tokenizer.hasMoreTokens()) {
            String str = tokenizer.nextToken();
            // Pairs without a value, such as "k=" or "k", split into one element and are only
            // logged, so they never appear in the map.
            String[] keyVal = str.split("=");
            if(keyVal != null && keyVal.length >= 2){
                map.put(keyVal[0],URLDecoder.decode(keyVal[1],"UTF-8"));
            }
            else if( _soaLogger != null){
                _soaLogger.log(Level.INFO,"Incorrect query::" + query);
            }
        }
        // access_token_url is looked up from the plugin maps only in this case. A sent
        // auth_code_url keeps whatever access_token_url was sent with it.
        if (!map.containsKey("auth_code_url")){
            String pluginId = map.get(PLUGIN_ID);
            if (_soaLogger != null) {
                // key not found => pluginId discovery from connection properties
                _soaLogger.log(Level.INFO,
                        "[OAuthInitiation] handleQuery ::: no [auth_code_url] in map, pluginId: " +
                                pluginId);
            }
            // Any non-null instance type other than "production", compared ignoring case, picks
            // the sandbox maps. For example, sandbox selects authSandboxURLMap for the plugin.
            if(map.containsKey("oauth.request.instance.type") && (map.get("oauth.request.instance.type") != null) 
                    && (!map.get("oauth.request.instance.type").equalsIgnoreCase("production"))){
                if (_soaLogger != null) {
                     _soaLogger.log(Level.INFO,
                                    "[OAuthInitiation] handleQuery ::: [oauth.request.instance.type] : " +
                     map.get("oauth.request.instance.type"));
                 }
                // An unknown plugin id yields null here, and the null is stored under the key.
                String authCodeURL = SecurityConstants.authSandboxURLMap.get(pluginId);
                map.put("auth_code_url",authCodeURL);
                if (_soaLogger != null) {
                    _soaLogger.log(Level.INFO,
                                   "[OAuthInitiation] handleQuery ::: [auth_code_url] : " +
                                    authCodeURL);
                }
                String accessTokenURL = SecurityConstants.accessTokenSandboxURLMap.get(pluginId);
                map.put("access_token_url", accessTokenURL);
                if (_soaLogger != null) {
                    _soaLogger.log(Level.INFO,
                                   "[OAuthInitiation] handleQuery ::: [access_token_url] : " +
                                   accessTokenURL);
                }
            } else{
                String authCodeURL = SecurityConstants.authURLMap.get(pluginId);
                map.put("auth_code_url",authCodeURL);
                if (_soaLogger != null) {
                     _soaLogger.log(Level.INFO,
                                     "[OAuthInitiation] handleQuery ::: [auth_code_url] : " +
                                     authCodeURL);
                }
                String accessTokenURL = SecurityConstants.accessTokenURLMap.get(pluginId);
                map.put("access_token_url", accessTokenURL);
                if (_soaLogger != null) {
                    _soaLogger.log(Level.INFO,
                                   "[OAuthInitiation] handleQuery ::: [access_token_url] : " +
                                   accessTokenURL);
                }
                
            }
        }
        // The caller's redirect_uri is replaced, so the provider always returns to this server's
        // callback path.
        String redirectURI = getRedirectURL() + SecurityConstants.OAUTH_REDIRECT_RELATIVE_URI;
        map.put("redirect_uri", redirectURI);
        if (_soaLogger != null) {
            _soaLogger.log(Level.INFO,
                            "[OAuthInitiation] handleQuery ::: [redirect_uri] : " + redirectURI);
         }
        return map;
    }


    /**
     * Returns the scheme, host and port base for the callback URL without a trailing slash.
     * On-premises it takes the system property first and then the admin server's listen address;
     * in the cloud it takes the platform base URL.
     */
    protected String getRedirectURL() throws Exception {
        int port = 0;
        String host = null;
        String url = null;
        if(CommonUtils.isICSOnPrem()){
             if (_soaLogger != null) {
                _soaLogger.log(Level.INFO,
                                "[OAuthInitiation] getRedirectURL ::: ICSOP environment.");
            }
            String redirectUrl = System.getProperty(REDIRECT_URL);
            // An empty property counts as unset and falls through to the admin server lookup.
            if( redirectUrl !=null && redirectUrl.length()>0) {
                if (_soaLogger != null) {
                    _soaLogger.log(Level.INFO,
                                    "[OAuthInitiation] getRedirectURL ::: redirectURL from system Property" + redirectUrl);
                }
                url = redirectUrl;
            }else {
                url = this.getAdminServerNamePort(url, host, port);
            }
        }else {
            url = CommonUtils.getBaseURLs(true);
            if (url.endsWith("/")) {
                url = url.substring(0, url.length() -1);
            }

            if (_soaLogger != null) {
                _soaLogger.log(Level.INFO,
                               "[OAuthInitiation] getRedirectURL ::: redirectURL in cloud: " +
                               url);
            }
        }
        return url;
    }

    /**
     * Asks the server platform for the admin server's port configuration and returns that port's
     * URL string. When no port is found the incoming url argument is returned unchanged.
     */
    private String getAdminServerNamePort(String url, String host, int port) throws Exception {
        ServerPlatformSupport inst = null;
        Port httpPort = null;
        ServerPlatformSupport platformSupport = null;
        try {
            inst = ServerPlatformSupportFactory.getInstance();
        }
        catch (Exception e) {
            if (_soaLogger != null) {
                _soaLogger.log(Level.INFO,
                                "Error in retrieving the ServerPlatformSupport instance");
            }    
            throw new Exception("Error in retrieving the ServerPlatformSupport instance");
        }

        if (inst != null) {
            try {
                // Any failure while reading the server name or port config is replaced by a
                // generic exception without the cause.
                String adminServer = inst.getAdminServerName().toString();
                PortConfig portConfig = getPortConfig(inst, adminServer);
                if (portConfig != null && httpPort == null) {
                    // The SSL listen port is preferred; the plain HTTP port is used only when no
                    // SSL port is configured.
                    httpPort = portConfig.getHttpSslPort();
                    if (httpPort == null) {
                        httpPort = portConfig.getHttpPort();
                    }
                }

            } catch (Exception e) {
                throw new Exception("Could not obtain Admin server host and port.");
            }

            if (httpPort != null) {
                host = httpPort.getHost();
                port = httpPort.getPort();
                // getURLString supplies the full base URL, so the host and port values read above
                // do not affect the result.
                url = httpPort.getURLString();
            }
        } else {
            if (_soaLogger != null) {
                _soaLogger.log(Level.INFO,
                               "Could not obtain ServerPlatformSupport object. ServerPlatformSupport is :\" +\n" +
                               inst);
            }
            throw new Exception("Could not obtain ServerPlatformSupport object.");
        }
        return url;
    }
    
    /**
     * Returns null when inst is null; a PortabilityLayerException becomes a plain Exception.
     */
    private PortConfig getPortConfig(ServerPlatformSupport inst, String server) throws Exception{
        PortConfig portConfig = null;
        if (inst != null) {
            try {
                portConfig = inst.getPortConfig(server);

            } catch (PortabilityLayerException e) {
                if (_soaLogger != null) {
                    _soaLogger.log(Level.INFO,
                                    "Could not obtain PortConfig object. PortConfig is :" + portConfig);                   
                }
                throw new Exception("Could not obtain PortConfig object.");
            }
        }
        return portConfig;
    }
    

    private void populateResponseForFailed(HttpServletResponse resp,String message) throws IOException
    {
        // Written as HTML without escaping, so the message passed in must be safe markup.
        resp.setContentType("text/html");
        resp.getWriter().println(message);
    }
    
    
    /**
     * Only the three Google plugins googlecalendar, googletask and gmail have their scopes checked
     * against the allowed list.
     */
    public boolean performScopeValidation(Map<String, String> queryMap){
        String pluginId = queryMap.get(PLUGIN_ID);
        if("googlecalendar".equals(pluginId) || "googletask".equals(pluginId) || "gmail".equals(pluginId)){
            return true;
        }
        else{
            return false;
        }
        
    }
    
    
    
    public boolean isScopeValid(final Map<String, String> queryMap) throws Exception{
        try{
        // Runs of spaces or plus signs separate scopes, so "email+profile" and "email  profile"
        // both give [email, profile].
        String delims = "[ +]+";
        String[] scopes = queryMap.get("scope").split(delims);
        // The allowed list is keyed by plugin id. An unknown plugin or a missing scope ends in the
        // catch below.
        List<String> scopesList =  SecurityConstants.scopeMap.get(queryMap.get(PLUGIN_ID));
        for(String s : scopes){
            // Every requested scope must be allowed. One unknown scope rejects the whole request,
            // and an empty input string yields [""], which must itself be in the list.
            if(!scopesList.contains(s)){
                return false;
            }
        }
        return true;
        }
        catch(Exception e){
            // All failures collapse into one message, and the original cause is not attached.
            throw new Exception("Error while validating scope");
        }
    }
    
    
    /**
     * Maps an authorization URL to provider parameters by substring match, tested in a fixed order
     * with the first match winning. For example, a URL containing both google and microsoft gets
     * the google set. Unmatched URLs get the default set; url must not be null.
     */
    public static SecurityParam getSecurityParam(final String url) throws Exception {        
        SecurityParam securityParam = null;

        if (url.indexOf("google") >= 0) {
            securityParam = SecurityConstants.getSecurityParam("google"); 
        }else if (url.indexOf("facebook") >= 0) {
            securityParam = SecurityConstants.getSecurityParam("facebook");
        }else if (url.indexOf("echosign") >= 0) {
            securityParam = SecurityConstants.getSecurityParam("echosign");
        }else if (url.indexOf("eventbrite") >= 0) {
            securityParam = SecurityConstants.getSecurityParam("eventbrite");
        }else if (url.indexOf("linkedin") >= 0) {
            securityParam = SecurityConstants.getSecurityParam("linkedin");
        }else if (url.indexOf("evernote") >= 0) {
            securityParam = SecurityConstants.getSecurityParam("evernote");
        }else if (url.indexOf("netsuite") >= 0) {
            securityParam = SecurityConstants.getSecurityParam("netsuite");
        }else if (url.indexOf(".box.com") >= 0) {
            securityParam = SecurityConstants.getSecurityParam("box");
        }else if (url.indexOf("microsoft") >= 0) {
            securityParam = SecurityConstants.getSecurityParam("microsoft");
        }else if (url.indexOf("mailchimp") >= 0) {
            securityParam = SecurityConstants.getSecurityParam("mailchimp");
        }else if (url.indexOf("surveymonkey") >= 0) {
            securityParam = SecurityConstants.getSecurityParam("surveymonkey");
        }else if (url.indexOf("trello") >= 0) {
            securityParam = SecurityConstants.getSecurityParam("trello");
        }else if (url.indexOf("idcs-") >= 0) {
            // The idcs- text must begin the host. A URL that has it only in its path keeps a null
            // param and falls to the default below.
            try {
                // only hosts starting with "idcs-" use the IDCS params.
                URL u = new URL(url);
                if (u.getHost().startsWith("idcs-")) {
                    securityParam = SecurityConstants.getSecurityParam("idcs");
                }
            } catch (MalformedURLException e) {
                Logger.getLogger("oracle.soa.adapter").log(Level.SEVERE, "[getSecurityParam] Cannot create URL from " + url);
                // Only this branch parses the URL, so a malformed URL fails only when it contains
                // idcs- and no earlier keyword.
                throw new IllegalArgumentException("Malformed URL [ " + url + " ]. " + e.getMessage(), e);
            }
        }else if (url.indexOf("docusign") >= 0) {
            securityParam = SecurityConstants.getSecurityParam("docusign");
        }
               
        // Also covers the idcs- case whose host does not start with idcs-.
        if (securityParam == null) {
            Logger.getLogger("oracle.soa.adapter").log(Level.INFO, "[getSecurityParam] Using default security params");
            securityParam  = SecurityConstants.getDefaultSecurityParam();
        }
        
        return securityParam;
        
    }
    

    private void respondWithError(HttpServletRequest req,HttpServletResponse resp,Exception e) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<HTML>\n");
        sb.append("<HEAD>\n");
        sb.append("<TITLE>Initialization failed</TITLE>\n");
        sb.append("</HEAD>\n");
        sb.append("<BODY bgcolor=\"white\">\n");
        // The message is escaped because it may contain request values; a null message prints as
        // null.
        sb.append(escapeHtml(e.getMessage()));
        sb.append("</BODY>\n");
        sb.append("</HTML>\n");
        // Content type and charset are set before getWriter, since a writer obtained earlier would
        // not pick up the UTF-8 encoding.
        resp.setContentType("text/html");
        resp.setCharacterEncoding("utf-8");
        resp.getWriter().write(sb.toString()); 
    }

    // exception messages may carry request values, so they are escaped before being written as HTML
    private static String escapeHtml(String text)
    {
        if (text == null) {
            return "null";
        }
        // The ampersand is replaced first so the entities added by later replacements are not
        // escaped again; for example a<b becomes a&lt;b.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                   .replace("\"", "&quot;").replace("'", "&#39;");
    }
    
    /**
     * Mutates the map in place and is called before the credential check in doFormerOAuth, so its
     * NetSuite defaults decide which branch runs.
     */
    public void setDefaultScopes(Map<String, String> queryMap) {
        // If the scope is not provided for LinkedIn enter default values
        if("linkedin".equals(queryMap.get(PLUGIN_ID)))
        {
            // Only an absent key gets the default; a scope that is present but empty is kept.
            if(!queryMap.containsKey("scope"))
                queryMap.put("scope", SecurityConstants.LINKEDIN_DEFAULT_SCOPE);
        }
        // The plugin id is compared ignoring case but the policy name must match exactly.
        if("netsuite".equalsIgnoreCase(queryMap.get(PLUGIN_ID))
            && "NETSUITE_3STEP_TBA_FLOW".equals(queryMap.get("SecurityPolicy")))
        {
            // NetSuite TBA uses placeholder client credentials.
            queryMap.put("client_id", " ");
            // Single spaces, not empty strings, so the credential check in doFormerOAuth passes
            // and the flow redirects.
            queryMap.put("client_secret", " ");
        }
    }
}

/*
 * Holds per-provider OAuth settings: static tables of authorization and token endpoints and
 * default scopes keyed by provider name, plus one SecurityParam class per provider whose static
 * maps list the parameters for the authorization-code request and the access-token request.
 * getSecurityParam picks a class from a type string and returns a new instance, but each class
 * keeps its maps in static fields, so every instance of a class shares them.
 * isParamsUpdateRequired returns true for the classes whose updateParams does work. For Trello,
 * Evernote and NetSuite, updateParams runs the whole OAuth 1.0a request-token exchange, stores the
 * token and selected request values in the HttpSession, and registers the session in the
 * ServletContext under its id. Two NetSuite helpers at the end build an account-specific URL from
 * a remote data-center lookup.
 */
package oracle.cloud.security.oauth.constants;

import com.evernote.auth.EvernoteService;

import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import oracle.cloud.connectivity.services.ServiceUtils;
import oracle.cloud.security.oauth.client.util.OAuthUtil;
import oracle.cloud.security.oauth.oauth10.OAuth10Service;
import oracle.cloud.security.oauth.oauth10.OAuth10aSignatureUtil;
import oracle.cloud.security.oauth.oauth10.OAuthToken;

public class SecurityConstants {

    /*
    * Key words
    * */
    public static final String FROM_REQUEST_PARAM = "FROM_REQUEST_PARAM";
    /**
     * Together with FROM_REQUEST_PARAM, these two strings are the marker values used in every
     * requiredAcc* map below; any map value that is not one of the three markers is a literal,
     * such as "code" or "authorization_code".
     */
    public static final String SESSION_ID = "SESSION_ID";
    public static final String FROM_SESSION = "FROM_SESSION";
    public static final String REDIRECT_URI = "http://wwww.dummy.com";

    /* Environment Related Constants */
    public static final String CSF_MAP = "oracle.cloud.adapter" ;

    public static final String PROXY_URL = "proxy.internal.example";
    public static final int PROXY_PORT = 80;
    public static final String OAUTH_REDIRECT_RELATIVE_URI = "/icsapis/agent/oauth/callback";

    /**
     * Keyed by the lower-case names written in the static block below. These keys are not the type
     * strings that getSecurityParam accepts: the maps use "googlecalendar", "gmail" and
     * "microsoftemail", while the factory takes "google" and "microsoft"; the maps use
     * "adobeesign", while the factory takes "echosign".
     */
    public static final Map<String, String> authURLMap;
    public static final Map<String, String> accessTokenURLMap;
    /**
     * Only "docusign" is put into the two sandbox maps, so a lookup here with any other key
     * returns null.
     */
    public static final Map<String, String> authSandboxURLMap;
    public static final Map<String, String> accessTokenSandboxURLMap;
    /**
     * Only the three Google keys get entries. The values are the same list objects as calScope,
     * taskScope and mailScope, not copies, so a later add to one of those lists also shows through
     * scopeMap.
     */
    public static final Map<String, List<String>> scopeMap;
    /**
     * These lists are created at declaration, and Java runs static initializers in textual order,
     * so they exist before the static block below calls add on them; moving the declarations below
     * that block would make those calls throw NullPointerException.
     */
    public static final List<String> calScope = new ArrayList<>(); // Scope for google calendar
    public static final List<String> taskScope = new ArrayList<>(); // Scope for google task
    public static final List<String> mailScope = new ArrayList<>(); // Scope for google gmail

    /**
     * NetsuiteSecurityConstants.updateParams uses this value as a substring test. It has no scheme
     * and no port, so a callback URL that already has ":443" after the host does not contain it
     * and skips the port rewrite.
     */
    static final String PROD_CALLLBACKURL = "integration.ocp.oraclecloud.com/icsapis/agent/oauth/callback";
    public static final String LINKEDIN_DEFAULT_SCOPE = "r_emailaddress r_liteprofile w_member_social";
    static {
        // Plain HashMaps, mutable, unsynchronized and exposed through public fields; this block
        // fills them once, when the class is first initialized.
        authURLMap = new HashMap<>();
        accessTokenURLMap = new HashMap<>();
        authSandboxURLMap = new HashMap<>();
        accessTokenSandboxURLMap = new HashMap<>();
        scopeMap = new HashMap<>();

        // Default scope for google calendar
        calScope.add(SecurityConstants.GoogleSecurityConstants.SCOPE.GOOGLE_CALENDAR.toString());
        // The calendar list holds the full calendar scope, taken from the enum's toString,
        // followed by the read-only scope; ArrayList keeps that order.
        calScope.add("https://www.googleapis.com/auth/calendar.readonly");
        // All three Google entries point at the same pair of GoogleSecurityConstants URLs; those
        // are compile-time constants, so their values are inlined here.
        authURLMap.put("googlecalendar", GoogleSecurityConstants.AUTHORIZATION_URL);
        accessTokenURLMap.put("googlecalendar", GoogleSecurityConstants.ACCESSTOKEN_URL);
        scopeMap.put("googlecalendar", calScope);

        // Scope for google task
        taskScope.add(SecurityConstants.GoogleSecurityConstants.SCOPE.GOOGLE_TASK_READ_WRITE.toString());
        // Task scopes are added read/write first, then read-only.
        taskScope.add(SecurityConstants.GoogleSecurityConstants.SCOPE.GOOGLE_TASK_READ_ONLY.toString());
        authURLMap.put("googletask", GoogleSecurityConstants.AUTHORIZATION_URL);
        accessTokenURLMap.put("googletask", GoogleSecurityConstants.ACCESSTOKEN_URL);
        scopeMap.put("googletask", taskScope);

        // Default scope for google mail
        mailScope.add("https://www.googleapis.com/auth/gmail.readonly");
        // The Gmail list has seven literal scope strings, none of them taken from the SCOPE enum.
        mailScope.add("https://www.googleapis.com/auth/gmail.compose");
        mailScope.add("https://www.googleapis.com/auth/gmail.send");
        mailScope.add("https://www.googleapis.com/auth/gmail.insert");
        mailScope.add("https://www.googleapis.com/auth/gmail.labels");
        mailScope.add("https://www.googleapis.com/auth/gmail.modify");
        mailScope.add("https://mail.google.com/");
        authURLMap.put("gmail", GoogleSecurityConstants.AUTHORIZATION_URL);
        accessTokenURLMap.put("gmail", GoogleSecurityConstants.ACCESSTOKEN_URL);
        scopeMap.put("gmail", mailScope);

        // From here on, no provider gets a scopeMap entry, so scopeMap.get returns null for every
        // key except the three Google ones.
        authURLMap.put("facebook", "https://graph.facebook.com/oauth/authorize");
        accessTokenURLMap.put("facebook", "https://graph.facebook.com/oauth/access_token");

        authURLMap.put("linkedin", "https://www.linkedin.com/oauth/v2/authorization");
        accessTokenURLMap.put("linkedin", "https://www.linkedin.com/oauth/v2/accessToken");

        authURLMap.put("eventbrite", "https://www.eventbrite.com/oauth/authorize");
        accessTokenURLMap.put("eventbrite", "https://www.eventbrite.com/oauth/token");

        authURLMap.put("netsuite","https://system.netsuite.com/app/login/secure/authorizetoken.nl");
        accessTokenURLMap.put("netsuite", "https://accountId.restlets.api.netsuite.com/rest/accesstoken");

        // EvernoteSecurityConstants.updateParams takes its endpoints from the SDK's
        // EvernoteService.PRODUCTION, not from these two entries.
        authURLMap.put("evernote","https://www.evernote.com/OAuth.action");
        accessTokenURLMap.put("evernote", "https://www.evernote.com/oauth");

        // All three Microsoft keys share the same common-tenant v2.0 endpoints, while
        // getSecurityParam has only the single type "microsoft" for MicrosoftSecurityConstants.
        authURLMap.put("microsoftcontact", "https://login.microsoftonline.com/common/oauth2/v2.0/authorize");
        accessTokenURLMap.put("microsoftcontact", "https://login.microsoftonline.com/common/oauth2/v2.0/token");

        authURLMap.put("microsoftcalendar", "https://login.microsoftonline.com/common/oauth2/v2.0/authorize");
        accessTokenURLMap.put("microsoftcalendar", "https://login.microsoftonline.com/common/oauth2/v2.0/token");

        authURLMap.put("microsoftemail", "https://login.microsoftonline.com/common/oauth2/v2.0/authorize");
        accessTokenURLMap.put("microsoftemail","https://login.microsoftonline.com/common/oauth2/v2.0/token");

        // Only the authorize and access-token URLs are kept here; Trello's request-token URL is
        // held in TrelloSecurityConstants.REQUEST_TOKEN_URL.
        authURLMap.put("trello","https://trello.com/1/OAuthAuthorizeToken");
        accessTokenURLMap.put("trello","https://trello.com/1/OAuthGetAccessToken");

        authURLMap.put("mailchimp","https://login.mailchimp.com/oauth2/authorize");
        accessTokenURLMap.put("mailchimp", "https://login.mailchimp.com/oauth2/token");

        authURLMap.put("surveymonkey", "https://api.surveymonkey.com/oauth/authorize");
        accessTokenURLMap.put("surveymonkey","https://api.surveymonkey.com/oauth/token");

        authURLMap.put("adobeesign", "https://secure.echosign.com/public/oauth/v2");
        accessTokenURLMap.put("adobeesign","https://secure.echosign.com/oauth/v2/token");
		
		// DocuSign is the only provider listed in both the production maps and the sandbox maps,
		// which use its separate account-d host under the same key.
		authURLMap.put("docusign", "https://account.docusign.com/oauth/auth");
        accessTokenURLMap.put("docusign", "https://account.docusign.com/oauth/token");
        authSandboxURLMap.put("docusign", "https://account-d.docusign.com/oauth/auth");
        accessTokenSandboxURLMap.put("docusign", "https://account-d.docusign.com/oauth/token");
        
        authURLMap.put("box", "https://account.box.com/api/oauth2/authorize");
        accessTokenURLMap.put("box", "https://api.box.com/oauth2/token");

    }


    /**
     * Compares type against a fixed chain of case-sensitive equals checks and returns a new
     * instance on each call. An unmatched type, such as "GOOGLE" or "adobeesign", falls through
     * and returns null. A null type throws NullPointerException at the first comparison.
     */
    public static SecurityParam getSecurityParam(String type) {
        SecurityParam securityParam = null;

        if( type.equals("google")) {
            securityParam = new GoogleSecurityConstants();
        } else if( type.equals("facebook")) {
            securityParam = new FacebookSecurityConstants();
        }
        else if(type.equals("echosign")){
            securityParam = new EchoSignSecurityConstants();
        } else if( type.equals("eventbrite")) {
            securityParam = new EventBriteSecurityConstants();
        } else if( type.equals("linkedin")) {
            securityParam = new LinkedinSecurityConstants();
        } else if( type.equals("evernote")) {
            securityParam = new EvernoteSecurityConstants();
        } else if ( type.equals("netsuite")) {
            // NetsuiteSecurityConstants is private, so outside this class it can be obtained only
            // through this branch, typed as SecurityParam.
            securityParam = new NetsuiteSecurityConstants();
        } else if ( type.equals("box")) {
            securityParam = new BoxSecurityConstants();
        } else if (type.equals("microsoft")) {
            securityParam = new MicrosoftSecurityConstants() ;
        } else if ( type.equals("mailchimp")) {
            securityParam = new MailChimpSecurityConstants();
        } else if(type.equals("surveymonkey")){
            securityParam = new SurveyMonkeySecurityConstants();
        } else if(type.equals("trello")){
            securityParam = new TrelloSecurityConstants();
        } else if (type.equals("idcs")) {
            securityParam = new IdcsSecurityConstants();
        } else if(type.equals("docusign")){
			securityParam = new DocuSignSecurityConstants();
		}

        return securityParam;
    }

    /**
     * Returns a fresh instance of the generic code-flow parameters; its update step is a no-op.
     */
    public static SecurityParam getDefaultSecurityParam() {
        return  new DefaultSecurityConstants();
    }

    /**
     * Generic OAuth 2.0 authorization-code parameters with no provider-specific extras;
     * IdcsSecurityConstants and MicrosoftSecurityConstants hold the same keys and values in their
     * own maps.
     */
    public static class DefaultSecurityConstants implements SecurityParam {
        /**
         * Package-private here, unlike the public maps of the provider classes.
         */
        static final Map<String, String> requiredAccCodeParam;
        static final Map<String, String> requiredAccTokenParam;

        static {
            requiredAccCodeParam = new HashMap<>();
            requiredAccTokenParam = new HashMap<>();

            // The map mixes standard OAuth parameter names with internal keys such as
            // auth_code_url, access_token_url, INSTANCE_ID and HTTP_METHOD; nothing in this class
            // separates the two kinds. As a HashMap it has no iteration order.
            requiredAccCodeParam.put("client_id", FROM_REQUEST_PARAM );
            requiredAccCodeParam.put("client_secret", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("auth_code_url", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("access_token_url", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("response_type", "code");
            requiredAccCodeParam.put("scope", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("redirect_uri", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("INSTANCE_ID", FROM_REQUEST_PARAM);
            // state carries the SESSION_ID marker rather than a value, and HTTP_METHOD is a
            // literal "POST".
            requiredAccCodeParam.put("state", SESSION_ID);
            requiredAccCodeParam.put("HTTP_METHOD", "POST");

            // In the token map, the client credentials and redirect_uri carry the FROM_SESSION
            // marker, code is the only FROM_REQUEST_PARAM entry, and grant_type is the only
            // literal.
            requiredAccTokenParam.put("client_id", FROM_SESSION);
            requiredAccTokenParam.put("client_secret", FROM_SESSION);
            requiredAccTokenParam.put("code", FROM_REQUEST_PARAM);
            requiredAccTokenParam.put("redirect_uri", FROM_SESSION);
            requiredAccTokenParam.put("grant_type", "authorization_code");
        }

        /**
         * Returns the shared static map itself, not a copy; a put by any caller changes it for
         * every instance and every later request.
         */
        @Override
        public Map<String, String> getRequiredParamForAuthCode() {
            return requiredAccCodeParam;
        }

        @Override
        public Map<String, String> getRequiredParamForAccessToken() {
            return requiredAccTokenParam;
        }

        /**
         * With this returning false, updateParams below is a no-op that leaves sbr, the query map
         * and the session untouched.
         */
        @Override
        public boolean isParamsUpdateRequired() {
            return false;
        }

        @Override
        public boolean updateParams(StringBuilder sbr, Map<String, String> queryMap, HttpSession session) {
            return false;
        }
    }

    /**
     * Same entries as DefaultSecurityConstants plus access_type=offline and approval_prompt=force.
     * Its two URL constants are also read by the outer static block for the googlecalendar,
     * googletask and gmail entries.
     */
    public static class GoogleSecurityConstants implements SecurityParam {
        public static final Map<String, String> requiredAccCodeParam;
        public static final Map<String, String> requiredAccTokenParam;
        public static final String AUTHORIZATION_URL = "https://accounts.google.com/o/oauth2/auth";
        public static final String ACCESSTOKEN_URL = "https://accounts.google.com/o/oauth2/token";
        public static final String PATH_DELIM = "----";

        static {
            requiredAccCodeParam = new HashMap<>();
            requiredAccTokenParam = new HashMap<>();

            requiredAccCodeParam.put("client_id", FROM_REQUEST_PARAM );
            requiredAccCodeParam.put("client_secret", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("auth_code_url", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("access_token_url", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("response_type", "code");
            requiredAccCodeParam.put("scope", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("redirect_uri", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("INSTANCE_ID", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("state", SESSION_ID);
            // These two literals are the only entries that differ from the default
            // authorization-code map.
            requiredAccCodeParam.put("access_type", "offline");
            requiredAccCodeParam.put("approval_prompt", "force");
            requiredAccCodeParam.put("HTTP_METHOD", "POST");

            requiredAccTokenParam.put("client_id", FROM_SESSION);
            requiredAccTokenParam.put("client_secret", FROM_SESSION);
            requiredAccTokenParam.put("code", FROM_REQUEST_PARAM);
            requiredAccTokenParam.put("redirect_uri", FROM_SESSION);
            requiredAccTokenParam.put("grant_type", "authorization_code");
        }

        @Override
        public Map<String, String> getRequiredParamForAuthCode() {
            return requiredAccCodeParam;
        }

        @Override
        public Map<String, String> getRequiredParamForAccessToken() {
            return requiredAccTokenParam;
        }

        /*
        * Scope property for google events
        * */
        public enum  SCOPE {
            /**
             * toString is overridden to return the scope text, so the outer static block and any
             * string concatenation get the URL or word, while name() still returns the constant
             * name, e.g. GOOGLE_CALENDAR.
             */
            GOOGLE_CALENDAR("https://www.googleapis.com/auth/calendar"),
            GOOGLE_TASK_READ_WRITE("https://www.googleapis.com/auth/tasks"),
            GOOGLE_TASK_READ_ONLY("https://www.googleapis.com/auth/tasks.readonly"),
            GOOGLE_MAIL("email"),
            GOOGLE_OPEN_ID("openid");
            private final String text;
            SCOPE(String text) {
                this.text = text;
            }

            @Override
            public String toString() {
                return text;
            }
        }
        @Override
        public boolean isParamsUpdateRequired() {
            return false;
        }

        @Override
        public boolean updateParams(StringBuilder sbr, Map<String, String> queryMap, HttpSession session) {
            return false;
        }
    }

    /**
     * Trello uses OAuth 1.0a. Its static maps are created empty and never filled, so every value
     * it produces comes from updateParams.
     */
    public static class TrelloSecurityConstants implements SecurityParam{
        public static final Map<String, String> requiredAccCodeParam;
        public static final Map<String, String> requiredAccTokenParam;
        static final String REQUEST_TOKEN_URL = "https://trello.com/1/OAuthGetRequestToken";
        static final String SIGNATURE_METHOD = "HMAC-SHA1";
        static final String VERSION = "1.0";
        static final String HTTP_METHOD = "GET";
        /**
         * Sent as the expiration parameter in the authorize query that updateParams builds.
         */
        static final String ACCESS_TOKEN_VALIDITY = "never";

        static {
            requiredAccCodeParam = new HashMap<>();
            requiredAccTokenParam = new HashMap<>();
        }

        @Override
        public Map<String, String> getRequiredParamForAuthCode() {
            return requiredAccCodeParam;
        }

        @Override
        public Map<String, String> getRequiredParamForAccessToken() {
            return requiredAccTokenParam;
        }

        /*
         * trello needs an extra call that is used to retrieve a request token
         */
        @Override
        public boolean isParamsUpdateRequired() {
            return true;
        }
        /**
         * Builds the callback URL with a state value, requests a token with GET from
         * REQUEST_TOKEN_URL through OAuth10Service, and stores the token and selected inputs in
         * the session. It then registers the session in the ServletContext and appends
         * "scope=…&expiration=never&oauth_token=…" to sbr. sbr is appended to, not cleared, so
         * anything the caller already put there stays in front. On success it returns true; every
         * failure is thrown.
         */
        @Override
        public boolean updateParams(StringBuilder sbr, Map<String,String> queryMap, HttpSession session)throws Exception {

            String CALLBACK_URL;
            String CONSUMER_KEY = queryMap.get("client_id");
            String CONSUMER_SECRET = queryMap.get("client_secret");
            String timeStamp = "";
            String nonce = "";
            String callback = "oauth_callback";

            CALLBACK_URL = "";
            try{
                // The instance id must be present and non-blank after trimming; a value of "  "
                // fails the check and takes the else branch.
                if(queryMap.containsKey("INSTANCE_ID") && queryMap.get("INSTANCE_ID") != null && queryMap.get("INSTANCE_ID").trim().length() > 0){
                    // The state is the Base64 of the UTF-8 text "state=" followed by
                    // ServiceUtils.hashKey of the instance id, and it goes onto redirect_uri as
                    // "?state=".
                    String stateValue = OAuthUtil.encodeBase64Binary("state="+ServiceUtils.hashKey(queryMap.get("INSTANCE_ID")), StandardCharsets.UTF_8);
                    CALLBACK_URL = queryMap.get("redirect_uri") + "?state=" + stateValue;
                }
                else{
                    throw new Exception("Instance id is required to generate state information for the redirect url of Trello adapter. Instance Id is null/empty.");
                }
            }
            catch (Exception e){
                // This also catches the exception thrown just above, so a blank id reaches the
                // caller as "State Information not populated in the redirect url for trello
                // adapter:Instance id is required …"; errors from hashKey or encoding get the same
                // prefix.
                throw new Exception("State Information not populated in the redirect url for trello adapter:" + e.getMessage());
            }

            String scope = queryMap.get("scope");

            // Every call creates its own signature util, service and token object; the initial
            // token is replaced by the result of getToken.
            OAuth10aSignatureUtil signatureUtil = new OAuth10aSignatureUtil();
            OAuth10Service service = new OAuth10Service();
            OAuthToken token = new OAuthToken();

            // One timestamp and one nonce are generated per call, and both go into the signed
            // request parameters.
            timeStamp = signatureUtil.getTimeStamp();
            nonce = signatureUtil.generateNonce();

            String oauthToken="";

            // LinkedHashMap keeps insertion order, so the authorize query comes out as scope,
            // expiration, oauth_token, and getToken receives requestParams in the order they are
            // put below.
            Map<String, String> authParams = new LinkedHashMap<>();
            Map<String, String> requestParams = new LinkedHashMap<>();

            // Get the OAuth Token for the request
            requestParams.put("oauth_consumer_key",CONSUMER_KEY);
            requestParams.put("oauth_timestamp",timeStamp);
            requestParams.put("oauth_nonce",nonce);
            requestParams.put("oauth_signature_method",SIGNATURE_METHOD);
            requestParams.put("oauth_version",VERSION);
            requestParams.put("scope",scope);
            requestParams.put(callback,CALLBACK_URL);
            // The consumer secret from the query map is the signing secret. The whole OAuthToken
            // is kept in the session under "OAuthToken", and its token string is what goes into
            // the authorize query.
            token = service.getToken(requestParams,HTTP_METHOD, REQUEST_TOKEN_URL,CONSUMER_SECRET,"");
            session.setAttribute("OAuthToken",token);
            oauthToken = token.getToken();

            authParams.put("scope",scope);
            authParams.put("expiration", ACCESS_TOKEN_VALIDITY);
            authParams.put("oauth_token",oauthToken);

            // Only these six keys are copied into the session, so scope and any other query keys
            // are not; values are copied as they are, including null.
            for (String keyStr: queryMap.keySet()) {
                if( keyStr.equals("client_id") || keyStr.equals("client_secret") || keyStr.equals("auth_code_url") || keyStr.equals("access_token_url") || keyStr.equals("redirect_uri") || keyStr.equals("INSTANCE_ID")) {
                    session.setAttribute(keyStr, queryMap.get(keyStr));
                }
            }
            // Records the fixed GET, HMAC-SHA1 and 1.0 in the session, so a later step in the same
            // session can read which method and version this exchange used.
            session.setAttribute("HTTP_METHOD", HTTP_METHOD);
            session.setAttribute("SIGN_METHOD", SIGNATURE_METHOD);
            session.setAttribute("VERSION", VERSION);

            // Puts the session into the application-wide ServletContext under its own id, so code
            // holding only the id can find this session; the entry stays until something removes
            // it.
            ServletContext servletContext = session.getServletContext();
            servletContext.setAttribute(session.getId(),session);

            // Joins the entries as key=value with '&' between them and no trailing '&', without
            // URL-encoding. For example, scope "read,write" and token "t1" give
            // "scope=read,write&expiration=never&oauth_token=t1".
            Iterator it = authParams.entrySet().iterator();

            while(it.hasNext()){

                Map.Entry entry = (Map.Entry)it.next();
                sbr.append(entry.getKey());
                sbr.append('=');
                sbr.append(entry.getValue());

                if (it.hasNext()) {
                    sbr.append('&');
                }
            }

            return true;
        }
    }




    /**
     * Facebook's authorization-code map, unlike the default one, has no response_type entry; its
     * token map matches the default.
     */
    public static class FacebookSecurityConstants implements SecurityParam {
        public static final Map<String, String> requiredAccCodeParam;
        public static final Map<String, String> requiredAccTokenParam;

        static {
            requiredAccCodeParam = new HashMap<>();
            requiredAccTokenParam = new HashMap<>();

            requiredAccCodeParam.put("client_id", FROM_REQUEST_PARAM );
            requiredAccCodeParam.put("client_secret", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("auth_code_url", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("access_token_url", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("scope", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("redirect_uri", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("state", SESSION_ID);
            requiredAccCodeParam.put("HTTP_METHOD", "POST");
            requiredAccCodeParam.put("INSTANCE_ID", FROM_REQUEST_PARAM);


            requiredAccTokenParam.put("client_id", FROM_SESSION);
            requiredAccTokenParam.put("client_secret", FROM_SESSION);
            requiredAccTokenParam.put("code", FROM_REQUEST_PARAM);
            requiredAccTokenParam.put("redirect_uri", FROM_SESSION);
            requiredAccTokenParam.put("grant_type", "authorization_code");
        }

        @Override
        public Map<String, String> getRequiredParamForAuthCode() {
            return requiredAccCodeParam;
        }

        @Override
        public Map<String, String> getRequiredParamForAccessToken() {
            return requiredAccTokenParam;
        }

        @Override
        public boolean isParamsUpdateRequired() {
            return false;
        }

        @Override
        public boolean updateParams(StringBuilder sbr, Map<String, String> queryMap, HttpSession session) {
            return false;
        }
    }


    /**
     * Same parameter set as GoogleSecurityConstants, including access_type and approval_prompt.
     * Its URL and PATH_DELIM constants hold the same values as Google's, and getSecurityParam
     * reaches this class with the type "echosign".
     */
    public static class EchoSignSecurityConstants implements SecurityParam {
        public static final Map<String, String> requiredAccCodeParam;
        public static final Map<String, String> requiredAccTokenParam;
        public static final String AUTHORIZATION_URL = "https://accounts.google.com/o/oauth2/auth";
        public static final String ACCESSTOKEN_URL = "https://accounts.google.com/o/oauth2/token";
        public static final String PATH_DELIM = "----";

        static {
            requiredAccCodeParam = new HashMap<>();
            requiredAccTokenParam = new HashMap<>();

            requiredAccCodeParam.put("client_id", FROM_REQUEST_PARAM );
            requiredAccCodeParam.put("client_secret", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("auth_code_url", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("access_token_url", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("response_type", "code");
            requiredAccCodeParam.put("scope", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("redirect_uri", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("INSTANCE_ID", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("state", SESSION_ID);
            requiredAccCodeParam.put("access_type", "offline");
            requiredAccCodeParam.put("approval_prompt", "force");
            requiredAccCodeParam.put("HTTP_METHOD", "POST");

            requiredAccTokenParam.put("client_id", FROM_SESSION);
            requiredAccTokenParam.put("client_secret", FROM_SESSION);
            requiredAccTokenParam.put("code", FROM_REQUEST_PARAM);
            requiredAccTokenParam.put("redirect_uri", FROM_SESSION);
            requiredAccTokenParam.put("grant_type", "authorization_code");
        }

        @Override
        public Map<String, String> getRequiredParamForAuthCode() {
            return requiredAccCodeParam;
        }

        @Override
        public Map<String, String> getRequiredParamForAccessToken() {
            return requiredAccTokenParam;
        }

        /*
        * Scope property for EchoSign
        * */
        public enum  SCOPE {
            /**
             * As in Google's enum, toString returns the scope word, e.g. "user_read", not the
             * constant name.
             */
            ECHOSIGN_USER_READ("user_read"),
            ECHOSIGN_USER_WRITE("user_write");

            private final String text;
            SCOPE(String text) {
                this.text = text;
            }

            @Override
            public String toString() {
                return text;
            }
        }
        @Override
        public boolean isParamsUpdateRequired() {
            return false;
        }

        @Override
        public boolean updateParams(StringBuilder sbr, Map<String, String> queryMap, HttpSession session) {
            return false;
        }
    }

    /**
     * The authorization-code map starts without scope, state or redirect_uri; redirect_uri is
     * added only by updateParams.
     */
    public static class EventBriteSecurityConstants implements SecurityParam {
        public static final Map<String, String> requiredAccCodeParam;
        public static final Map<String, String> requiredAccTokenParam;
        /**
         * Holds the parameter name "redirect_uri", and inside this class it hides the outer
         * SecurityConstants.REDIRECT_URI of the same name.
         */
        public static final String REDIRECT_URI = "redirect_uri";

        static {
            requiredAccCodeParam = new HashMap<>();
            requiredAccTokenParam = new HashMap<>();

            requiredAccCodeParam.put("client_id", FROM_REQUEST_PARAM );
            requiredAccCodeParam.put("client_secret", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("auth_code_url", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("access_token_url", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("INSTANCE_ID", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("HTTP_METHOD", "POST");
            requiredAccCodeParam.put("response_type", "code");

            requiredAccTokenParam.put("client_id", FROM_SESSION);
            requiredAccTokenParam.put("client_secret", FROM_SESSION);
            requiredAccTokenParam.put("code", FROM_REQUEST_PARAM);
            requiredAccTokenParam.put("redirect_uri", FROM_SESSION);
            requiredAccTokenParam.put("grant_type", "authorization_code");


        }

        @Override
        public Map<String, String> getRequiredParamForAuthCode() {
            return requiredAccCodeParam;
        }

        @Override
        public Map<String, String> getRequiredParamForAccessToken() {
            return requiredAccTokenParam;
        }

        /*
         * eventbrite gets a fixed state value appended to the redirect URI.
         */
        @Override
        public boolean isParamsUpdateRequired() {
            return true;
        }
        @Override
        public boolean updateParams(StringBuilder sbr, Map<String,String> queryMap, HttpSession session)throws Exception {
            getRequiredParamForAuthCode().put("redirect_uri", (queryMap.get("redirect_uri")).concat("?").concat("state=1"));
            return true;
        }
    }

    /**
     * Same keys and values as DefaultSecurityConstants, but updateParams replaces the redirect_uri
     * marker.
     */
    public static class LinkedinSecurityConstants implements SecurityParam {
        public static final Map<String, String> requiredAccCodeParam;
        public static final Map<String, String> requiredAccTokenParam;
        static {
            requiredAccCodeParam = new HashMap<>();
            requiredAccTokenParam = new HashMap<>();

            requiredAccCodeParam.put("client_id", FROM_REQUEST_PARAM );
            requiredAccCodeParam.put("client_secret", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("auth_code_url", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("access_token_url", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("scope", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("response_type", "code");
            requiredAccCodeParam.put("redirect_uri", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("INSTANCE_ID", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("state", SESSION_ID);
            requiredAccCodeParam.put("HTTP_METHOD", "POST");

            requiredAccTokenParam.put("client_id", FROM_SESSION);
            requiredAccTokenParam.put("client_secret", FROM_SESSION);
            requiredAccTokenParam.put("code", FROM_REQUEST_PARAM);
            requiredAccTokenParam.put("redirect_uri", FROM_SESSION);
            requiredAccTokenParam.put("grant_type", "authorization_code");
        }

        @Override
        public Map<String, String> getRequiredParamForAuthCode() {
            return requiredAccCodeParam;
        }

        @Override
        public Map<String, String> getRequiredParamForAccessToken() {
            return requiredAccTokenParam;
        }

        /*
         * The redirect URI passed in the request replaces the one used for the authorization code request.
         */
        @Override
        public boolean isParamsUpdateRequired() {
            return true;
        }

        /**
         * Overwrites the FROM_REQUEST_PARAM marker for redirect_uri with the actual value in the
         * shared static map, so after the first call no instance sees the marker again. A null
         * queryMap returns false and changes nothing; a missing key stores null. sbr and session
         * are not used.
         */
        @Override
        public boolean updateParams(StringBuilder sbr, Map<String, String> queryMap, HttpSession session)throws Exception {
            if (queryMap != null) {
                String redirectURI = queryMap.get("redirect_uri");
                getRequiredParamForAuthCode().put("redirect_uri", redirectURI);
            } else {
                return false;
            }
            return true;        }
    }

    /**
     * The only provider whose token map also has access_token_url, marked FROM_REQUEST_PARAM; the
     * authorization-code map has no scope.
     */
    public static class MailChimpSecurityConstants implements SecurityParam {
        public static final Map<String, String> requiredAccCodeParam;
        public static final Map<String, String> requiredAccTokenParam;
        static {
            requiredAccCodeParam = new HashMap<>();
            requiredAccTokenParam = new HashMap<>();

            requiredAccCodeParam.put("response_type", "code" );
            requiredAccCodeParam.put("client_id", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("client_secret", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("redirect_uri", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("access_token_url", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("auth_code_url", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("INSTANCE_ID", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("state", SESSION_ID);
            requiredAccCodeParam.put("HTTP_METHOD", "POST");


            requiredAccTokenParam.put("access_token_url", FROM_REQUEST_PARAM);
            requiredAccTokenParam.put("grant_type", "authorization_code" );
            requiredAccTokenParam.put("client_id", FROM_SESSION);
            requiredAccTokenParam.put("client_secret", FROM_SESSION);
            requiredAccTokenParam.put("redirect_uri", FROM_SESSION);
            requiredAccTokenParam.put("code", FROM_REQUEST_PARAM);



        }

        @Override
        public Map<String, String> getRequiredParamForAuthCode() {
            return requiredAccCodeParam;
        }

        @Override
        public Map<String, String> getRequiredParamForAccessToken() {
            return requiredAccTokenParam;
        }

        /*
         * The redirect URI passed in the request replaces the one used for the authorization code request.
         */
        @Override
        public boolean isParamsUpdateRequired() {
            return true;
        }

        /**
         * Same behavior as the LinkedIn version: the request's redirect_uri replaces the value in
         * the shared static authorization-code map, null queryMap returns false, and a missing key
         * stores null.
         */
        @Override
        public boolean updateParams(StringBuilder sbr, Map<String, String> queryMap, HttpSession session) throws Exception{
            if (queryMap != null) {
                String redirectURI =  (queryMap.get("redirect_uri"));
                getRequiredParamForAuthCode().put("redirect_uri", redirectURI);
            } else {
                return false;
            }
            return true;              }
    }

    /**
     * OAuth 1.0a like Trello, with empty static maps. Unlike Trello, the signature util and
     * service are instance fields, and the setters can replace them on the instance returned by
     * getSecurityParam before updateParams runs.
     */
    public static class EvernoteSecurityConstants implements SecurityParam{
        public static final Map<String, String> requiredAccCodeParam;
        public static final Map<String, String> requiredAccTokenParam;
        private OAuth10aSignatureUtil signatureUtil = new OAuth10aSignatureUtil();
        private OAuth10Service service = new OAuth10Service();
        static final String SIGNATURE_METHOD = "HMAC-SHA1";
        static final String VERSION = "1.0";
        static final String HTTP_METHOD = "GET";



        static {
            requiredAccCodeParam = new HashMap<>();
            requiredAccTokenParam = new HashMap<>();

        }

        @Override
        public Map<String, String> getRequiredParamForAuthCode() {
            return requiredAccCodeParam;
        }

        @Override
        public Map<String, String> getRequiredParamForAccessToken() {
            return requiredAccTokenParam;
        }

        /*
         * evernote needs an extra call that is used to retrieve a request token
         */
        @Override
        public boolean isParamsUpdateRequired() {
            return true;
        }

        public OAuth10Service getService() {
            return service;
        }

        public void setService(OAuth10Service service) {
            this.service = service;
        }

        public OAuth10aSignatureUtil getSignatureUtil() {
            return signatureUtil;
        }

        public void setSignatureUtil(OAuth10aSignatureUtil signatureUtil) {
            this.signatureUtil = signatureUtil;
        }

        /**
         * Requests a token from the SDK's production request-token endpoint and stores the token
         * object, the token string and its secret in the session. It copies six query keys into
         * the session, registers the session in the ServletContext, and replaces sbr's content
         * with the full authorization URL for the token.
         */
        @Override
        public boolean updateParams(StringBuilder sbr, Map<String, String> queryMap, HttpSession session)throws Exception {
            String CONSUMER_KEY = queryMap.get("client_id");
            String CONSUMER_SECRET = queryMap.get("client_secret");
            String ACCESS_TOKEN_URL = queryMap.get("access_token_url");
            String CALLBACK_URL = queryMap.get("redirect_uri") + "?state=" + session.getId();

            EvernoteService EVERNOTE_SERVICE;
            // Fixed to PRODUCTION, so this code path never selects another Evernote environment.
            EVERNOTE_SERVICE = EvernoteService.PRODUCTION;

            String timeStamp = "";
            String nonce = "";

            OAuthToken token;

            timeStamp = signatureUtil.getTimeStamp();
            nonce = signatureUtil.generateNonce();
            Map<String, String> requestParams = new LinkedHashMap<>();

            requestParams.put("oauth_consumer_key",CONSUMER_KEY);
            requestParams.put("oauth_timestamp",timeStamp);
            requestParams.put("oauth_nonce",nonce);
            requestParams.put("oauth_signature_method",SIGNATURE_METHOD);
            requestParams.put("oauth_version",VERSION);
            requestParams.put("oauth_callback",CALLBACK_URL);

            // The request-token endpoint comes from EvernoteService, not from authURLMap or the
            // query map; signing uses the consumer secret from the query map.
            token = service.getToken(requestParams,HTTP_METHOD , EVERNOTE_SERVICE.getRequestTokenEndpoint() ,CONSUMER_SECRET,"");

            session.setAttribute("OAuthToken",token);
            String  requestToken = token.getToken();
            String  requestTokenSecret = token.getTokenSecret();

            // The token string and secret are stored as plain session attributes as well as inside
            // the OAuthToken object stored above.
            session.setAttribute("requestToken", requestToken);
            session.setAttribute("requestTokenSecret",requestTokenSecret);
            for (String keyStr: queryMap.keySet()) {
                if(keyStr.equals("client_id") || keyStr.equals("client_secret") || keyStr.equals("auth_code_url") || keyStr.equals("access_token_url") || keyStr.equals("redirect_uri") || keyStr.equals("INSTANCE_ID")) {
                    session.setAttribute(keyStr, queryMap.get(keyStr));
                }
            }
            session.setAttribute("HTTP_METHOD",HTTP_METHOD);
            session.setAttribute("SIGN_METHOD",SIGNATURE_METHOD);
            session.setAttribute("VERSION",VERSION);

            ServletContext servletContext = session.getServletContext();
            servletContext.setAttribute(session.getId(),session);
            // Clears sbr before writing the complete authorization URL, unlike Trello and
            // NetSuite, which append a query fragment; whatever the caller had put in sbr is
            // discarded.
            sbr.setLength(0);
            sbr.append(EVERNOTE_SERVICE.getAuthorizationUrl(requestToken));

            return true;
        }
    }

    /**
     * Same entries as GoogleSecurityConstants, including offline and force, but with no scope key.
     */
    public static class BoxSecurityConstants implements SecurityParam {
        public static final Map<String, String> requiredAccCodeParam;
        public static final Map<String, String> requiredAccTokenParam;

        static {
            requiredAccCodeParam = new HashMap<>();
            requiredAccTokenParam = new HashMap<>();

            requiredAccCodeParam.put("client_id", FROM_REQUEST_PARAM );
            requiredAccCodeParam.put("client_secret", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("auth_code_url", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("access_token_url", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("response_type", "code");
            requiredAccCodeParam.put("redirect_uri", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("INSTANCE_ID", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("state", SESSION_ID);
            requiredAccCodeParam.put("access_type", "offline");
            requiredAccCodeParam.put("approval_prompt", "force");
            requiredAccCodeParam.put("HTTP_METHOD", "POST");

            requiredAccTokenParam.put("client_id", FROM_SESSION);
            requiredAccTokenParam.put("client_secret", FROM_SESSION);
            requiredAccTokenParam.put("code", FROM_REQUEST_PARAM);
            requiredAccTokenParam.put("redirect_uri", FROM_SESSION);
            requiredAccTokenParam.put("grant_type", "authorization_code");
        }

        @Override
        public Map<String, String> getRequiredParamForAuthCode() {
            return requiredAccCodeParam;
        }

        @Override
        public Map<String, String> getRequiredParamForAccessToken() {
            return requiredAccTokenParam;
        }

        @Override
        public boolean isParamsUpdateRequired() {
            return false;
        }

        @Override
        public boolean updateParams(StringBuilder sbr, Map<String, String> queryMap, HttpSession session) throws Exception{
            return false;
        }
    }


    /**
     * Same keys and values as DefaultSecurityConstants; updateParams is a no-op.
     */
    public static class MicrosoftSecurityConstants implements SecurityParam {
        public static final Map<String, String> requiredAccCodeParam;
        public static final Map<String, String> requiredAccTokenParam;
        public static final String PATH_DELIM = "----";

        static {
            requiredAccCodeParam = new HashMap<>();
            requiredAccTokenParam = new HashMap<>();

            requiredAccCodeParam.put("client_id", FROM_REQUEST_PARAM );
            requiredAccCodeParam.put("client_secret", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("auth_code_url", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("access_token_url", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("response_type", "code");
            requiredAccCodeParam.put("scope", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("redirect_uri", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("INSTANCE_ID", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("state", SESSION_ID);
            requiredAccCodeParam.put("HTTP_METHOD", "POST");

            requiredAccTokenParam.put("client_id", FROM_SESSION);
            requiredAccTokenParam.put("client_secret", FROM_SESSION);
            requiredAccTokenParam.put("code", FROM_REQUEST_PARAM);
            requiredAccTokenParam.put("redirect_uri", FROM_SESSION);
            requiredAccTokenParam.put("grant_type", "authorization_code");
        }

        @Override
        public Map<String, String> getRequiredParamForAuthCode() {
            return requiredAccCodeParam;
        }

        @Override
        public Map<String, String> getRequiredParamForAccessToken() {
            return requiredAccTokenParam;
        }

        @Override
        public boolean isParamsUpdateRequired() {
            return false;
        }

        @Override
        public boolean updateParams(StringBuilder sbr, Map<String, String> queryMap, HttpSession session)  {
            return false;
        }
    }

    /**
     * No scope key in the authorization-code map; updateParams works on the caller's query map,
     * not on the static maps.
     */
    public static class SurveyMonkeySecurityConstants implements SecurityParam {

        public static final Map<String, String> requiredAccCodeParam;
        public static final Map<String, String> requiredAccTokenParam;

        static {
            requiredAccCodeParam = new HashMap<>();
            requiredAccTokenParam = new HashMap<>();

            requiredAccCodeParam.put("client_id", FROM_REQUEST_PARAM );
            requiredAccCodeParam.put("client_secret", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("auth_code_url", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("access_token_url", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("response_type", "code");
            requiredAccCodeParam.put("redirect_uri", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("INSTANCE_ID", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("state", SESSION_ID);
            requiredAccCodeParam.put("HTTP_METHOD", "POST");

            requiredAccTokenParam.put("client_id", FROM_SESSION);
            requiredAccTokenParam.put("client_secret", FROM_SESSION);
            requiredAccTokenParam.put("code", FROM_REQUEST_PARAM);
            requiredAccTokenParam.put("redirect_uri", FROM_SESSION);
            requiredAccTokenParam.put("grant_type", "authorization_code");
        }

        @Override
        public Map<String, String> getRequiredParamForAuthCode() {
            return requiredAccCodeParam;
        }

        @Override
        public Map<String, String> getRequiredParamForAccessToken() {
            return requiredAccTokenParam;
        }

        /*
         * The api key, when given, is appended to the access token URL.
         */
        @Override
        public boolean isParamsUpdateRequired() {
            return true;
        }

        /**
         * Changes only the caller's queryMap. If access_token_url or api_key is missing, the map
         * is left untouched and true is still returned.
         */
        @Override
        public boolean updateParams(StringBuilder sbr, Map<String, String> queryMap, HttpSession session) {

            String accessTokenURL = queryMap.get("access_token_url");
            String apiKey = queryMap.get("api_key");

            if(accessTokenURL != null && apiKey != null){
                accessTokenURL = accessTokenURL.trim();
                apiKey = apiKey.trim();

                accessTokenURL = accessTokenURL.concat(apiKey);
                queryMap.put("access_token_url", accessTokenURL);
            }
            return true;
        }
    }

    /**
     * Holds the same keys and values as DefaultSecurityConstants in maps of its own, so changes to
     * one class's maps do not affect the other.
     */
    public static class IdcsSecurityConstants implements SecurityParam {
        public static final Map<String, String> requiredAccCodeParam;
        public static final Map<String, String> requiredAccTokenParam;

        static {
            requiredAccCodeParam = new HashMap<>();
            requiredAccTokenParam = new HashMap<>();

            requiredAccCodeParam.put("client_id", FROM_REQUEST_PARAM );
            requiredAccCodeParam.put("client_secret", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("auth_code_url", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("access_token_url", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("response_type", "code");
            requiredAccCodeParam.put("scope", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("redirect_uri", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("INSTANCE_ID", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("state", SESSION_ID);
            requiredAccCodeParam.put("HTTP_METHOD", "POST");

            requiredAccTokenParam.put("client_id", FROM_SESSION);
            requiredAccTokenParam.put("client_secret", FROM_SESSION);
            requiredAccTokenParam.put("code", FROM_REQUEST_PARAM);
            requiredAccTokenParam.put("redirect_uri", FROM_SESSION);
            requiredAccTokenParam.put("grant_type", "authorization_code");
        }

        @Override
        public Map<String, String> getRequiredParamForAuthCode() {
            return requiredAccCodeParam;
        }

        @Override
        public Map<String, String> getRequiredParamForAccessToken() {
            return requiredAccTokenParam;
        }

        @Override
        public boolean isParamsUpdateRequired() {
            return false;
        }

        @Override
        public boolean updateParams(StringBuilder sbr, Map<String, String> queryMap, HttpSession session) {
            return false;
        }
    }
	
	
	 /**
	  * No scope key; updateParams appends a trimmed api_key to access_token_url in the caller's
	  * query map, exactly as SurveyMonkeySecurityConstants does.
	  */
	 public static class DocuSignSecurityConstants implements SecurityParam {
        public static final Map<String, String> requiredAccCodeParam;
        public static final Map<String, String> requiredAccTokenParam;

        static {
            requiredAccCodeParam = new HashMap<>();
            requiredAccTokenParam = new HashMap<>();

            requiredAccCodeParam.put("client_id", FROM_REQUEST_PARAM );
            requiredAccCodeParam.put("client_secret", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("auth_code_url", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("access_token_url", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("response_type", "code");
            requiredAccCodeParam.put("redirect_uri", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("INSTANCE_ID", FROM_REQUEST_PARAM);
            requiredAccCodeParam.put("state", SESSION_ID);
            requiredAccCodeParam.put("HTTP_METHOD", "POST");

            requiredAccTokenParam.put("client_id", FROM_SESSION);
            requiredAccTokenParam.put("client_secret", FROM_SESSION);
            requiredAccTokenParam.put("code", FROM_REQUEST_PARAM);
            requiredAccTokenParam.put("redirect_uri", FROM_SESSION);
            requiredAccTokenParam.put("grant_type", "authorization_code");
        }

        @Override
        public Map<String, String> getRequiredParamForAuthCode() {
            return requiredAccCodeParam;
        }

        @Override
        public Map<String, String> getRequiredParamForAccessToken() {
            return requiredAccTokenParam;
        }

        /*
         * The api key, when given, is appended to the access token URL.
         */
        @Override
        public boolean isParamsUpdateRequired() {
            return true;
        }

        /**
         * Leaves queryMap untouched unless both values are present, and returns true either way;
         * sbr and session are not used.
         */
        @Override
        public boolean updateParams(StringBuilder sbr, Map<String, String> queryMap, HttpSession session) {

            String accessTokenURL = queryMap.get("access_token_url");
            String apiKey = queryMap.get("api_key");

            if(accessTokenURL != null && apiKey != null){
                accessTokenURL = accessTokenURL.trim();
                apiKey = apiKey.trim();

                accessTokenURL = accessTokenURL.concat(apiKey);
                queryMap.put("access_token_url", accessTokenURL);
            }
            return true;
        }
    }
	

	/**
	 * OAuth 1.0a with HMAC-SHA256 and a fixed request-token URL. The consumer key and secret are
	 * not read from the query map; updateParams chooses them from embedded values and stores them
	 * in the session.
	 */
	private static class NetsuiteSecurityConstants implements SecurityParam{
        public static final Map<String, String> requiredAccCodeParam;
        public static final Map<String, String> requiredAccTokenParam;
        /**
         * Used as session attribute names when the chosen consumer key and secret are stored.
         */
        public static final String CLIENT_ID = "client_id";
        public static final String CLIENT_SECRET = "client_secret";
        public static final String ACCOUNT = "account";
        private OAuth10aSignatureUtil signatureUtil = new OAuth10aSignatureUtil();
        private OAuth10Service service = new OAuth10Service();
        static final String REQUEST_TOKEN_URL = "https://system.netsuite.com/rest/requesttoken";
        static final String SIGNATURE_METHOD = "HMAC-SHA256";
        static final String GEN3_DEV_CALLBACKURL = "integration.dev.ocp.testcloud.example/icsapis/agent/oauth/callback";
        static final String PROD_CALLBACK_URL = "integration.ocp.oraclecloud.com:443/icsapis/agent/oauth/callback";
        static final String VERSION = "1.0";
        static final String HTTP_METHOD = "GET";

        static {
            requiredAccCodeParam = new HashMap<>();
            requiredAccTokenParam = new HashMap<>();
        }

        @Override
        public Map<String, String> getRequiredParamForAuthCode() {
            return requiredAccCodeParam;
        }

        @Override
        public Map<String, String> getRequiredParamForAccessToken() {
            return requiredAccTokenParam;
        }

        /*
         * netsuite needs an extra call that is used to retrieve a request token
         */
        @Override
        public boolean isParamsUpdateRequired() {
            return true;
        }

        public OAuth10Service getService() {
            return service;
        }

        public void setService(OAuth10Service service) {
            this.service = service;
        }

        public OAuth10aSignatureUtil getSignatureUtil() {
            return signatureUtil;
        }

        public void setSignatureUtil(OAuth10aSignatureUtil signatureUtil) {
            this.signatureUtil = signatureUtil;
        }

        /**
         * Normalizes the callback URL, picks a consumer key and secret, and requests a token with
         * a signed GET to REQUEST_TOKEN_URL. On success it stores the token, four query values,
         * the chosen credentials and the fixed method settings in the session, then appends
         * "oauth_token=<token>" to sbr. Unlike Trello and Evernote, it does not register the
         * session in the ServletContext. A missing redirect_uri throws NullPointerException at the
         * first indexOf.
         */
        @Override
        public boolean updateParams(StringBuilder sbr, Map<String, String> queryMap, HttpSession session)throws Exception {
            /*
            A production callback URL without an explicit port gets the default port added.
             */
            String callbackUrl = queryMap.get("redirect_uri");

            // A plain substring test against the outer PROD_CALLLBACKURL, which has no scheme and
            // no port.
            boolean isProdEnvWithOutPort = -1 != callbackUrl.indexOf(PROD_CALLLBACKURL);


            Logger _soaLogger = Logger.getLogger("oracle.soa.adapter");
            if (isProdEnvWithOutPort) {
                _soaLogger.log(Level.INFO, "Callback_uri for Netsuite TBA Authorization Flow as " + callbackUrl );
                //appending callback port
                URL url = new URL(callbackUrl);

                if (-1 == url.getPort()) {
                    callbackUrl = new URL(url.getProtocol(), url.getHost(), url.getDefaultPort(), url.getFile()).toString();
                    _soaLogger.log(Level.INFO, "Callback_uri After Change for Netsuite TBA Authorization Flow as " + callbackUrl);
                }
            }

            String ci = null;
            String cs = null;
            String tempi=new String(Base64.getDecoder().decode("MGYzMWVmNDJlNmRhZTM2NThjYzM1ZmFlNjhkZDQ4ZDA0YjMxYzFlZWVhMWE4MDViYTU5MGU5NzFhNDMyZDg3NSY5ODk5YThlNjNhOWQxZTdhZWUwMjUzZGFlN2IxOGFhMWJlYjU0ZDNhOWM2OGUzMDhlNWViZTQwNTQzNzM3YTcx".getBytes()));
            String temps=new String(Base64.getDecoder().decode("YzBjNDU2MGI3YmQ3NzA0ZTJmNDQ5NmQwNWNiZGMwY2Q0MWFhZjMxZjA5YTI3MzBiMzU2MjA4Y2M2M2QyZWMyNyZjNjdhMmFmYzI1NWVhZWM4MDY4NDI3MTRjZjlhOThmNmZmYzFhNjViYmY3ODgxYjhhYWQ0N2I5MDE4NjI1MDMw".getBytes()));

            // A callback URL containing "testcloud.example" selects the second '&'-separated part
            // of each decoded value, and every other URL selects the first. The key and secret use
            // the same index, so they stay paired.
            if (callbackUrl.contains("testcloud.example")) {
                ci = tempi.split("&")[1];
                cs = temps.split("&")[1];
            } else {
                ci = tempi.split("&")[0];
                cs = temps.split("&")[0];
            }

            // One timestamp and one nonce per call, placed in the signed parameters below.
            String timeStamp=  signatureUtil.getTimeStamp();
            String nonce = signatureUtil.generateNonce();

            Map<String, String> requestParams = new LinkedHashMap<>();

            // The LinkedHashMap keeps this insertion order, which starts with oauth_callback,
            // unlike the Trello and Evernote maps, which put it last.
            requestParams.put("oauth_callback",callbackUrl);
            requestParams.put("oauth_consumer_key",ci);
            requestParams.put("oauth_nonce",nonce);
            requestParams.put("oauth_timestamp",timeStamp);
            requestParams.put("oauth_signature_method",SIGNATURE_METHOD);
            requestParams.put("oauth_version",VERSION);
            // The secret chosen above is the signing secret passed to getToken.
            OAuthToken token = service.getToken(requestParams,HTTP_METHOD , REQUEST_TOKEN_URL ,cs,"");

            // A token object whose token string is null is logged and turned into a
            // RuntimeException; on that path nothing is stored in the session and sbr is not
            // touched.
            if(null == token.getToken()){
                _soaLogger.log(Level.INFO, "Token not generated ");
                throw new RuntimeException("Netsuite Request token generation failed");
            }else{
            session.setAttribute("OAuthToken",token);
            String  requestToken = token.getToken();
            String  requestTokenSecret = token.getTokenSecret();

            session.setAttribute("requestToken", requestToken);
            session.setAttribute("requestTokenSecret",requestTokenSecret);

            // Only these four keys are copied; client_id and client_secret from the query are
            // skipped, and the chosen values are stored under the same attribute names just below.
            for (String keyStr: queryMap.keySet()) {
                if(keyStr.equals("auth_code_url") || keyStr.equals("access_token_url") || keyStr.equals("redirect_uri") || keyStr.equals("INSTANCE_ID")) {
                    session.setAttribute(keyStr, queryMap.get(keyStr));
                }
            }
                session.setAttribute(CLIENT_ID,ci);
                session.setAttribute(CLIENT_SECRET,cs);
                session.setAttribute("HTTP_METHOD",HTTP_METHOD);
                session.setAttribute("SIGN_METHOD",SIGNATURE_METHOD);
                session.setAttribute("VERSION",VERSION);

                // Appends to sbr without clearing it, giving the fragment "oauth_token=<request
                // token>".
                sbr.append("oauth_token=").append(
                        requestToken);
            }
            return true;
        }
    }

    public static String getNetsuiteAccountSpecificUrl(String systemUrl, String accountId) throws Exception {

        String accountSpecificDomain = getNetsuiteRestDomain(accountId);
        URL url = new URL(systemUrl);
        return accountSpecificDomain + url.getFile();
    }

    /**
     * Each call makes a new OAuth10Service and passes the account id unencoded into both the
     * account and c query parameters. The response must be a JSON object whose restDomain member
     * is a string.
     */
    private static String getNetsuiteRestDomain(String accountId) throws Exception {
        OAuth10Service service = new OAuth10Service();
        String jsonResp
                = service.get("https://rest.netsuite.com/rest/datacenterurls?account="+accountId+"&c="+accountId);

        JsonReader jsonReader = Json.createReader(new StringReader(jsonResp));

        JsonObject object = jsonReader.readObject();
        // javax.json's getString throws NullPointerException when restDomain is absent and
        // ClassCastException when it is not a string.
        String domain = object.getString("restDomain");
        jsonReader.close();
        return domain;
    }
}

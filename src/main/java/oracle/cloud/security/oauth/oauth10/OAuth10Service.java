/*
 * Builds a signed OAuth 1.0a request, sends it as an HTTP GET and extracts a token pair from the
 * response body. getToken first has OAuth10aSignatureUtil compute the signature over the supplied
 * parameters. It then appends the same parameters, percent-encoded, plus oauth_signature to the
 * URL as a query string. get performs the request through the adapter REST client, reads the body
 * as text and closes the response. getToken then splits that body and copies the token and token
 * secret into a new OAuthToken.
 */
package oracle.cloud.security.oauth.oauth10;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.adapter.rest.client.AdapterRestHttpClient;
import oracle.cloud.adapter.rest.client.AdapterRestHttpClientFactory;
import oracle.cloud.adapter.rest.client.AdapterRestHttpRequest;
import oracle.cloud.adapter.rest.client.AdapterRestHttpResponse;
import oracle.cloud.connectivity.services.ConnectivityServiceException;

/**
 * <p>Obtains OAuth 1.0a tokens by sending signed requests.</p>
 *
 */
public class OAuth10Service {

    public static final String NETSUITE_TBACI="MGYzMWVmNDJlNmRhZTM2NThjYzM1ZmFlNjhkZDQ4ZDA0YjMxYzFlZWVhMWE4MDViYTU5MGU5NzFhNDMyZDg3NSY5ODk5YThlNjNhOWQxZTdhZWUwMjUzZGFlN2IxOGFhMWJlYjU0ZDNhOWM2OGUzMDhlNWViZTQwNTQzNzM3YTcx";

    public static final String NETSUITE_TBACS="YzBjNDU2MGI3YmQ3NzA0ZTJmNDQ5NmQwNWNiZGMwY2Q0MWFhZjMxZjA5YTI3MzBiMzU2MjA4Y2M2M2QyZWMyNyZjNjdhMmFmYzI1NWVhZWM4MDY4NDI3MTRjZjlhOThmNmZmYzFhNjViYmY3ODgxYjhhYWQ0N2I5MDE4NjI1MDMw";

    /**
    * <p>Signs the parameters, sends them as a GET query to the url and reads
    * the token and token secret from the response.</p>
    *
    * @return OAuthToken
    * @throws Exception
    */
    public OAuthToken getToken(Map<String,String> params, String httpMethod, String url, String client_secret, String token_secret) throws Exception {
        OAuth10aSignatureUtil signatureUtil = new OAuth10aSignatureUtil();

        // client_secret and token_secret together form the signing key. The returned signature is
        // already URL-encoded, so it is appended below without percentEncode; encoding it again
        // would double-escape its % signs.
        String sign = signatureUtil.produceSignature(params, httpMethod, url, client_secret, token_secret);

        StringBuilder postData = new StringBuilder();
        for (Map.Entry<String,String> entry : params.entrySet()) {
            // Keys and values are appended percent-encoded, as they were signed, in the map's
            // iteration order. Order does not affect the signature, which was computed over a
            // sorted, encoded copy.
            if (postData.length() != 0) postData.append('&');
            postData.append(signatureUtil.percentEncode(entry.getKey()));
            postData.append('=');
            postData.append(signatureUtil.percentEncode(entry.getValue()));
        }
        postData.append("&oauth_signature=");
        postData.append(sign);

        // The query string is joined with a literal question mark, so url is expected to carry no
        // query of its own.
        String newUrl = url + "?" + postData;

        String result = get(newUrl);

        // Splitting on runs of = and & assumes a body shaped like
        // oauth_token=T&oauth_token_secret=S. For example, a=b&c=d splits into a, b, c, d, so
        // index 1 is the token and index 3 the secret. A body with another order yields the wrong
        // values, and a shorter body throws ArrayIndexOutOfBoundsException.
        String delims = "[=&]+";
        String[] tokens = result.split(delims);

        String oAuthToken = tokens[1];
        String oAuthTokenSecret = tokens[3];

        OAuthToken token = new OAuthToken();

        token.setToken(oAuthToken);
        token.setTokenSecret(oAuthTokenSecret);

        return token;

    }


    public String get(String url) throws IOException {
        AdapterRestHttpRequest.Builder requestBuilder = new AdapterRestHttpRequest.Builder().url(url).get();
        AdapterRestHttpRequest request = requestBuilder.build();
        Logger logger = Logger.getLogger("oracle.soa.adapter");
        AdapterRestHttpClient client = null;
        client = new AdapterRestHttpClientFactory().getAdapterRestHttpClient();
        AdapterRestHttpResponse response = null;
        try {
            // Connectivity failures are logged at INFO and rethrown as IOException, so callers of
            // get handle a single checked exception type.
            response = client.execute(request);
        } catch (ConnectivityServiceException ex) {
            logger.log(Level.INFO, "Failure to get results due to " + ex.getMessage());
            throw new IOException(ex);
        }
        try(InputStream inputStream = response.readEntity(InputStream.class);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line = null;
            StringBuilder builder = new StringBuilder("");
            // Lines are concatenated without separators, which suits the single-line form-encoded
            // body that getToken parses.
            while((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        } finally {
            if (response != null) {
                response.close();
            }
        }

    }

}

/*
 * Checks the OAuth 1.0a signature helper against a known HMAC-SHA1 result and checks how its
 * percent encoding treats characters that RFC 3986 leaves unreserved.
 */
package oracle.cloud.security.oauth.oauth10;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class OAuth10aSignatureUtilTest {

  /** The worked example of the OAuth 1.0 specification (photos.example.net). */
  @Test
  public void signsTheSpecificationExampleWithHmacSha1() throws Exception {
    Map<String, String> params = new HashMap<String, String>();
    params.put("file", "vacation.jpg");
    params.put("size", "original");
    params.put("oauth_consumer_key", "dpf43f3p2l4k3l03");
    params.put("oauth_token", "nnpp935s01sl7vtp");
    params.put("oauth_signature_method", "HMAC-SHA1");
    params.put("oauth_timestamp", "1191242096");
    params.put("oauth_nonce", "kllo9940pd9333jh");
    params.put("oauth_version", "1.0");
    // The method is passed in lower case as "get", so the expected value holds only if
    // produceSignature brings the method to upper case before signing.
    String signature = new OAuth10aSignatureUtil().produceSignature(params, "get",
        "http://photos.example.net/photos", "kd94hf93k423kf44", "pfkkdhi9sl3r4s00");
    // The expected signature is already percent-encoded, so produceSignature returns the encoded
    // form.
    assertEquals("tR3%2BTy81lMeYAr%2FFid0kMTYa%2FWM%3D", signature);
  }

  @Test
  public void percentEncodesByRfc3986() {
    // Worked case: the space becomes %20, not "+"; "*" becomes %2A; "~" is kept as unreserved; "+"
    // becomes %2B.
    assertEquals("a%20b%2A~%2B", new OAuth10aSignatureUtil().percentEncode("a b*~+"));
  }
}

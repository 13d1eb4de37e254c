/*
 * Computes OAuth 1.0a signatures. produceSignature percent-encodes every parameter name and value,
 * sorts the encoded names and joins them as name=value pairs with &. It then builds the base
 * string from the upper-cased HTTP method, the encoded URL and the encoded parameter string. The
 * key is the encoded consumer secret and encoded access secret joined by &. HMAC-SHA256 is chosen
 * when oauth_signature_method is HMAC-SHA256 and HMAC-SHA1 otherwise, and the Base64 result is
 * URL-encoded for direct use in a query string. The timestamp and nonce helpers give values
 * callers can place in the parameter map.
 */
package oracle.cloud.security.oauth.oauth10;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Provides an util class contains method used to calculate the
 * value of oauth_signature HTTP oauth parameter.</p>
 *
 */
public class OAuth10aSignatureUtil {

  private static final SecureRandom NONCE_RANDOM = new SecureRandom();

  /**
   * URLEncoder produces form encoding, so its output is adjusted: space becomes %20 instead of +,
   * * becomes %2A, and ~ stays literal. For example, "a b*~" becomes a+b*%7E and then a%20b%2A~. A
   * literal + in the input is already %2B before the replacements, so it is unaffected. If UTF-8
   * were unsupported the result would be null.
   */
  public String percentEncode(Object object) {
    String output = null;
    try {
       output = URLEncoder.encode((String)object, "UTF-8")
                                  .replace("+", "%20")
                                  .replace("*", "%2A")
                                  .replace("%7E", "~");;
    } catch ( UnsupportedEncodingException e ) {
       e.printStackTrace();
    }
    return output;
  }

  /**
   * Returns a new map and leaves the input untouched. Because keys are stored encoded, the sort
   * and join that follow compare and emit encoded forms.
   */
  public Map getPercentEncodedMap(Map<String, String> paramMap) {
     Map<String,String> percentEncodedMap = new HashMap<String,String>();
     Set<Map.Entry<String,String>> paramEntrySet = paramMap.entrySet();
     Iterator<Map.Entry<String,String>> paramEntryIter = paramEntrySet.iterator();
     while(paramEntryIter.hasNext()) {
        Map.Entry entry = paramEntryIter.next();
        String encKey = percentEncode(entry.getKey());
        String encValue = percentEncode(entry.getValue());
        percentEncodedMap.put(encKey, encValue);
     }

    return percentEncodedMap;
  }

  public List getSortedKeySet(Set<String> keySet) {
    List<String> sortedKeyList = new ArrayList<String>();
    Iterator<String> iter = keySet.iterator();
    while(iter.hasNext()) {
      sortedKeyList.add(iter.next());
    }
    // Natural String order compares UTF-16 code units, which for encoded ASCII names matches byte
    // order; for example, oauth_nonce sorts before oauth_timestamp.
    Collections.sort(sortedKeyList);

    return sortedKeyList;
  }

  public String buildParamString(Map<String,String> percentEncodedMap, List<String> sortedKeyList) {
       StringBuilder paramBuilder = new StringBuilder();
       int size = sortedKeyList.size();
       for(int count = 0; count < size; count++) {
           String key = sortedKeyList.get(count);
           paramBuilder.append(key);
           paramBuilder.append("=");
           paramBuilder.append(percentEncodedMap.get(key));
           // No trailing & is written, and an empty key list yields an empty string.
           if(count < size-1) {
             paramBuilder.append("&");
           }
       }
       return paramBuilder.toString();
  }

  public String buildSignatureBaseString(String httpMethod, String baseURL, String paramString) {
     // The parameter string is encoded a second time here, so its & and = become %26 and %3D
     // inside the base string. Only the two joining & characters stay literal.
     StringBuilder signatureBaseStringBuilder = new StringBuilder(httpMethod.toUpperCase());
     signatureBaseStringBuilder.append("&");
     signatureBaseStringBuilder.append(percentEncode(baseURL));
     signatureBaseStringBuilder.append("&");
     signatureBaseStringBuilder.append(percentEncode(paramString));
     return signatureBaseStringBuilder.toString();
  }

  /**
   * Whole seconds since the epoch, with the milliseconds truncated by integer division.
   */
  public String getTimeStamp() {
    return String.valueOf(System.currentTimeMillis() / 1000);  
  }

  public String generateNonce() {
    String time = String.valueOf(System.currentTimeMillis());
    // The millisecond time is followed by a 160-bit random number in hex. The hex part drops
    // leading zeros, so the nonce length varies.
    return time + new BigInteger(160, NONCE_RANDOM).toString(16);
  }

  public String getSignatureKey(String consumerSecret, String accessSecret) {
      StringBuilder signatureKeyBuilder = new StringBuilder();
      signatureKeyBuilder.append(percentEncode(consumerSecret));
      signatureKeyBuilder.append("&");
      // The & separator is always written, so an empty access secret gives a key that ends in &.
      signatureKeyBuilder.append(percentEncode(accessSecret));
      
      return signatureKeyBuilder.toString();
  }

  public String produceSignature(Map<String, String> paramMap, String httpMethod, String baseURL, String consumerSecret, String accessSecret) throws Exception {
      Map<String, String> encodedParamMap = getPercentEncodedMap(paramMap); 

      List<String> sortedKeyList = getSortedKeySet(encodedParamMap.keySet());
      String paramString = buildParamString(encodedParamMap, sortedKeyList);
      String signatureBaseString = buildSignatureBaseString(httpMethod, baseURL, paramString);
      String signatureKey = getSignatureKey(consumerSecret, accessSecret );
      String signature = null;
      // The method is read from the unencoded map. Any other value, including a missing one,
      // selects HMAC-SHA1.
      if(paramMap != null && "HMAC-SHA256".equals(paramMap.get("oauth_signature_method"))) {
         HmacSHA256Signature signUtil = new HmacSHA256Signature();
         signature = signUtil.sign(signatureKey, signatureBaseString);
      } else {
         HmacSHA1Signature signUtil = new HmacSHA1Signature();
         signature = signUtil.sign(signatureKey, signatureBaseString);
      }
      // The one-argument URLEncoder.encode uses the platform default charset. Base64 output is
      // ASCII, so only +, / and = change, becoming %2B, %2F and %3D.
      return URLEncoder.encode(signature);
  }
}

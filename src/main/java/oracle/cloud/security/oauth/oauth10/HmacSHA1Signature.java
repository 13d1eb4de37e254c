package oracle.cloud.security.oauth.oauth10;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

/**
 * <p>Provides a class to generate the message signature using Hmac-sha1
 * and returned a base 64 encoded string.</p>
 *
 */
public class HmacSHA1Signature {

  static final String algo = "HmacSHA1";

  /**
   * Any failure is printed and swallowed, so callers get an empty string instead of an exception.
   * Key and base string become bytes in the platform default charset.
   */
  public String sign(String signatureKey, String signatureBaseString) {
    String signature = new String();
    try{
        SecretKeySpec keyForSigning = new SecretKeySpec(signatureKey.getBytes(), algo);
        Mac mac = Mac.getInstance(algo);
        mac.init(keyForSigning);
        byte[] rawHmac = mac.doFinal(signatureBaseString.getBytes());
        signature = DatatypeConverter.printBase64Binary(rawHmac);
    } catch (Exception e) {
        e.printStackTrace();
    }
    return signature;
  }

}

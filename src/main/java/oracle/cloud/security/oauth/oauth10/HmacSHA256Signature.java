package oracle.cloud.security.oauth.oauth10;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

/**
 * <p>Provides a class to generate the message signature using Hmac-sha256
 * and returned a base 64 encoded string.</p>
 *
 */
public class HmacSHA256Signature {

  static final String algo = "HmacSHA256";

  /**
   * Failures propagate to the caller. Key and base string become bytes in the platform default
   * charset.
   */
  public String sign(String signatureKey, String signatureBaseString) throws Exception{
    SecretKeySpec keyForSigning = new SecretKeySpec(
                        signatureKey.getBytes(), algo);
    Mac mac = Mac.getInstance(algo);
    mac.init(keyForSigning);
    byte[] rawHmac = mac.doFinal(signatureBaseString.getBytes());
    return DatatypeConverter.printBase64Binary(rawHmac);
  
}
}

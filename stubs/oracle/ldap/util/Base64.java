/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.ldap.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 of text.
 */
public class Base64 {

  private Base64() {
  }

  /**
   * The Base64 form of the UTF-8 bytes of the text.
   */
  public static String encode(String text) {
    return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }
}

// Stand-in for outside code that is not available here (adapter runtime), written from the project's callers.
package oracle.cloud.adapter.common.api.util;

import org.apache.commons.lang3.StringEscapeUtils;

public class StringUtils {

  /**
   * Turns Java backslash escapes (a backslash before n, t, a quote, another backslash, or a
   * unicode escape) back into the characters they stand for; null stays null.
   */
  public static String unescapeString(String value) {
    return value == null ? null : StringEscapeUtils.unescapeJava(value);
  }
}

// Stand-in for outside code that is not available here (adapter runtime), written from the project's callers.
package oracle.cloud.adapter.common.security.oauth;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging for the security code, with secrets masked, and the auth properties of a connection.
 */
public class AuthUtil {

  private static final Logger logger = Logger.getLogger(AuthUtil.class.getName());

  public static void log(Level level, String message) {
    logger.log(level, message);
  }

  public static void logDebug(String message) {
    logger.fine(message);
  }

  /**
   * Logs each entry; the values of keys naming a secret, password or token are masked.
   */
  public static void logDebug(Map<String, String> properties) {
    if (!logger.isLoggable(Level.FINE) || properties == null) {
      return;
    }
    for (Map.Entry<String, String> entry : properties.entrySet()) {
      String key = String.valueOf(entry.getKey());
      String lower = key.toLowerCase();
      boolean secret = lower.contains("secret") || lower.contains("password") || lower.contains("token");
      logger.fine(key + " = " + (secret ? mask(entry.getValue()) : entry.getValue()));
    }
  }

  public static void logError(String message) {
    logger.severe(message);
  }

  /**
   * Hides a secret for logging: null stays null, anything else becomes "****".
   */
  public static String mask(String value) {
    return value == null ? null : "****";
  }

  /**
   * The connection properties as an auth properties map: every property, the plug-in id under
   * "plugin_id", and the connection's "securityPolicy" also under "SecurityPolicy" when that is not
   * set.
   */
  public static Map<String, String> getAdvancedAuthProperties(Properties properties, String pluginID) {
    Map<String, String> map = new HashMap<String, String>();
    for (String name : properties.stringPropertyNames()) {
      map.put(name, properties.getProperty(name));
    }
    if (map.get("SecurityPolicy") == null && map.get("securityPolicy") != null) {
      map.put("SecurityPolicy", map.get("securityPolicy"));
    }
    map.put("plugin_id", pluginID);
    return map;
  }
}

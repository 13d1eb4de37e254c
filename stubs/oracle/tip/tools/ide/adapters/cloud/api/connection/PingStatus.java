// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.connection;

/**
 * The result of a connection test.
 */
public class PingStatus {

  public static final PingStatus SUCCESS_STATUS = new PingStatus(null, null);

  private final String message;
  private final String code;

  /**
   * A failed test with its message and error code.
   */
  public PingStatus(String message, String code) {
    this.message = message;
    this.code = code;
  }

  public boolean isSuccess() {
    return this == SUCCESS_STATUS;
  }

  /**
   * Why the test failed, with its code; null for a successful test.
   */
  public String getCause() {
    if (isSuccess()) {
      return null;
    }
    return code != null ? message + " (" + code + ")" : message;
  }
}

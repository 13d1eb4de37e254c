// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.plugin;

/**
 * A coded error: its code (CASDK-00NN), the bundle holding its message and the message key.
 */
public interface ErrorCode {

  String getErrorCode();

  String getResourceBundle();

  String getMessageId();
}

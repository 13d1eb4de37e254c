/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.core.ojdl.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A logger whose records carry a message id.
 */
public class ODLLogger extends Logger {

  public ODLLogger(String name) {
    super(name, null);
  }

  /**
   * Logs msg under the message id, source class and method and resource bundle name; the message
   * parameters and the thrown error may be null, and extra is not used here.
   */
  public void logrb(Level level, String messageId, String sourceClass, String sourceMethod, String bundleName,
                    String msg, Object[] params, Throwable thrown, Object extra) {
    if (!isLoggable(level)) {
      return;
    }
    LogRecord record = new LogRecord(level, messageId != null ? messageId + ": " + msg : msg);
    record.setSourceClassName(sourceClass);
    record.setSourceMethodName(sourceMethod);
    record.setResourceBundleName(bundleName);
    record.setParameters(params);
    record.setThrown(thrown);
    record.setLoggerName(getName());
    log(record);
  }
}

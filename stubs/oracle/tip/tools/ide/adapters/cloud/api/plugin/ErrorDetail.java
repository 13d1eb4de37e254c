// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.plugin;

/**
 * An error message with its code. Sent as the body of REST error responses, so only the message
 * and the code are kept (the cause is only used to build the message).
 */
public class ErrorDetail {

  private String errorMessage;
  private String errorCode;

  public ErrorDetail(String errorMessage, String errorCode, Throwable cause) {
    this.errorMessage = errorMessage;
    this.errorCode = errorCode;
  }

  public ErrorDetail(String errorMessage, Throwable cause) {
    this(errorMessage, null, cause);
  }

  public ErrorDetail(String errorMessage, String errorCode) {
    this(errorMessage, errorCode, null);
  }

  /**
   * The localized message of the code filled with args. The message of the cause is added when
   * the text does not hold it already.
   */
  public static ErrorDetail create(ErrorCode code, Throwable cause, String[] args) {
    String message = CloudAdapterErrorCode.getLocalizedMessage(code.getResourceBundle(), code.getMessageId(), args);
    if (cause != null && cause.getMessage() != null && !message.contains(cause.getMessage())) {
      message = message + ": " + cause.getMessage();
    }
    return new ErrorDetail(message, code.getErrorCode(), cause);
  }

  public static ErrorDetail create(Throwable cause, ErrorCode code, String[] args) {
    return create(code, cause, args);
  }

  public static ErrorDetail create(ErrorCode code, Throwable cause) {
    return create(code, cause, null);
  }

  public static ErrorDetail create(Throwable cause, ErrorCode code) {
    return create(code, cause, null);
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public String getErrorCode() {
    return errorCode;
  }
}

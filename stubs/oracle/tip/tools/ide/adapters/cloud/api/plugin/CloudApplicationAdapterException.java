// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.plugin;

/**
 * Thrown by adapter plug-ins and the SDK. May carry an ErrorDetail.
 */
public class CloudApplicationAdapterException extends Exception {

  private static final long serialVersionUID = 1L;

  private ErrorDetail errorDetail;

  public CloudApplicationAdapterException(String message) {
    super(message);
  }

  public CloudApplicationAdapterException(String message, Throwable cause) {
    super(message, cause);
  }

  public CloudApplicationAdapterException(Throwable cause) {
    super(cause);
  }

  public CloudApplicationAdapterException(ErrorDetail errorDetail) {
    super(errorDetail != null ? errorDetail.getErrorMessage() : null);
    this.errorDetail = errorDetail;
  }

  /**
   * @return the error detail, or null when none was given
   */
  public ErrorDetail getErrorDetail() {
    return errorDetail;
  }
}

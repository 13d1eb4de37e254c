package oracle.cloud.connectivity.services;

import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapterException;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;

/**
 * Checked exception of the connectivity services. It may carry an ErrorDetail (see
 * getErrorDetail) whose code the REST layer maps to an HTTP status.
 */
public class ConnectivityServiceException extends CloudApplicationAdapterException {

  private static final long serialVersionUID = 1L;

  public ConnectivityServiceException(String message) {
    super(message);
  }

  public ConnectivityServiceException(String message, Throwable cause) {
    super(message, cause);
  }

  public ConnectivityServiceException(Throwable cause) {
    super(cause);
  }

  /**
   * The message is the error message of the detail.
   */
  public ConnectivityServiceException(ErrorDetail errorDetail) {
    super(errorDetail);
  }
}

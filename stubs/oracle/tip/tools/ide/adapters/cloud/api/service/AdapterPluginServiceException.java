// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.service;

/**
 * Thrown by a plug-in service.
 */
public class AdapterPluginServiceException extends Exception {

  private static final long serialVersionUID = 1L;

  public AdapterPluginServiceException(String serviceId, String message, Throwable cause) {
    super(message, cause);
  }
}

// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.adapters.cloud.api;

/**
 * An unchecked adapter error.
 */
public class CloudAdapterException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public CloudAdapterException(String message, Throwable cause) {
    super(message, cause);
  }
}

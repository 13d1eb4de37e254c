/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.jrf;

public class PortabilityLayerException extends Exception {

  public PortabilityLayerException(String message) {
    super(message);
  }
}

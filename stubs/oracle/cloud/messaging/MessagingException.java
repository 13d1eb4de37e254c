/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.cloud.messaging;

public class MessagingException extends Exception {

  public MessagingException(String message) {
    super(message);
  }

  public MessagingException(String message, Throwable cause) {
    super(message, cause);
  }
}

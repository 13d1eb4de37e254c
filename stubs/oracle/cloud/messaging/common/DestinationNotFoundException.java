/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.cloud.messaging.common;

import oracle.cloud.messaging.MessagingException;

public class DestinationNotFoundException extends MessagingException {

  public DestinationNotFoundException(String message) {
    super(message);
  }
}

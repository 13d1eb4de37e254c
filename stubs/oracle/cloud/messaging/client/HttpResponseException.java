/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.cloud.messaging.client;

import oracle.cloud.messaging.MessagingException;

/**
 * A call to the messaging service answered with an HTTP error status.
 */
public class HttpResponseException extends MessagingException {

  private final int responseCode;

  public HttpResponseException(String message, int responseCode) {
    super(message);
    this.responseCode = responseCode;
  }

  public int getResponseCode() {
    return responseCode;
  }
}

/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.cloud.messaging.client;

/**
 * A messaging service namespace, named by its URI.
 */
public class MessagingServiceNamespace {

  private final String uri;

  public MessagingServiceNamespace(String uri) {
    this.uri = uri;
  }

  String getUri() {
    return uri;
  }
}

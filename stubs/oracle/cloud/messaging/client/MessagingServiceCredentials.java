/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.cloud.messaging.client;

import oracle.cloud.messaging.common.Credentials;

/**
 * User name and password for the messaging service.
 */
public class MessagingServiceCredentials implements Credentials {

  private final String userName;
  private final String password;

  public MessagingServiceCredentials(String userName, String password) {
    this.userName = userName;
    this.password = password;
  }
}

/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.cloud.messaging.client;

import java.util.Set;

import oracle.cloud.messaging.MessagingException;
import oracle.cloud.messaging.common.DestinationExistsException;
import oracle.cloud.messaging.common.DestinationNotFoundException;

/**
 * A client of one namespace of the messaging service.
 */
public class MessagingService {

  private final Set<String> queues;

  MessagingService(Set<String> queues) {
    this.queues = queues;
  }

  public void createQueue(String name) throws MessagingException {
    if (!queues.add(name)) {
      throw new DestinationExistsException("Destination " + name + " already exists");
    }
  }

  public void deleteQueue(String name) throws MessagingException {
    if (!queues.remove(name)) {
      throw new DestinationNotFoundException("Destination " + name + " not found");
    }
  }
}

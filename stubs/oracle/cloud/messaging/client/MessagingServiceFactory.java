/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.cloud.messaging.client;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oracle.cloud.messaging.MessagingException;
import oracle.cloud.messaging.common.Credentials;

/**
 * Gives clients of the messaging service. There is no messaging server here: the service is kept
 * in memory for the whole JVM, one set of queues per namespace URI.
 */
public class MessagingServiceFactory {

  private static final MessagingServiceFactory instance = new MessagingServiceFactory();

  private final Map<String, Set<String>> queuesByNamespace = new ConcurrentHashMap<String, Set<String>>();

  private MessagingServiceFactory() {
  }

  public static MessagingServiceFactory getInstance() {
    return instance;
  }

  public MessagingService getMessagingService(MessagingServiceNamespace namespace,
                                              Credentials credentials) throws MessagingException {
    return new MessagingService(queuesByNamespace.computeIfAbsent(namespace.getUri(),
                                                                  uri -> ConcurrentHashMap.<String>newKeySet()));
  }
}

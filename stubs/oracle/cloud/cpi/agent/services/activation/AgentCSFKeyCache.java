/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.cloud.cpi.agent.services.activation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The agent runtime's cache of the credential entries of each activation. It is filled when the
 * runtime activates a flow; no flow is activated by an agent runtime here, so callers find no
 * entry and read the credentials from the activation's own artifacts.
 */
public enum AgentCSFKeyCache {
  INSTANCE;

  private final Map<String, Map<String, String>> credMaps = new ConcurrentHashMap<String, Map<String, String>>();

  /**
   * The cached credential entries of the activation, or null when none are cached.
   */
  public Map<String, String> getCredMap(String activationId) {
    return credMaps.get(activationId);
  }
}

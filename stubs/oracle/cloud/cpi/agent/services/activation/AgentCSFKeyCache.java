/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.cloud.cpi.agent.services.activation;

import java.util.Map;

/**
 * The agent runtime's cache of the credential entries of each activation. It is filled when the
 * runtime activates a flow; no flow is activated by an agent runtime here, so the cache stays
 * empty and callers read the credentials from the activation's own artifacts.
 */
public enum AgentCSFKeyCache {
  INSTANCE;

  /**
   * The cached credential entries of the activation: none here, so always null.
   */
  public Map<String, String> getCredMap(String activationId) {
    return null;
  }
}

package oracle.cloud.connectivity;

/**
 * State of an agent group.
 */
public enum AgentDefinitionStatus {
  AVAILABLE,
  UNAVAILABLE
}

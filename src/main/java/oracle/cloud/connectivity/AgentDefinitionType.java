package oracle.cloud.connectivity;

/**
 * Kind of an agent group: a connectivity agent reached through queues, or an execution agent.
 */
public enum AgentDefinitionType {
  CONNECTIVITY,
  EXECUTION
}

package oracle.cloud.connectivity;

/**
 * Transport between the server and the agents of a group: database queues (AQ) or the messaging
 * service (OMCS). The name is what is registered for the group.
 */
public enum AgentTransporterServiceType {
  AQ,
  OMCS
}

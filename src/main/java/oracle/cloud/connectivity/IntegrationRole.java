package oracle.cloud.connectivity;

/**
 * Role a connection plays in an integration: trigger (SOURCE), invoke (TARGET) or both. toString()
 * is the name, as stored in the "integration_role" connection property.
 */
public enum IntegrationRole {
  SOURCE,
  TARGET,
  SOURCE_AND_TARGET
}

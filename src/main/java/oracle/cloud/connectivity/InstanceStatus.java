package oracle.cloud.connectivity;

/**
 * State of a connection: still being filled in, or with every required property set.
 */
public enum InstanceStatus {
  INCOMPLETE,
  CONFIGURED
}

// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.connection;

/**
 * Whether a connection property is a credential or an ordinary connection property.
 */
public enum PropertyGroup {
  CREDENTIALS,
  CONNECTION_PROPS
}

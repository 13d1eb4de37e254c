// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.connection;

/**
 * The kind of value of a connection property.
 */
public enum PropertyType {
  STRING,
  PASSWORD,
  URL,
  CHOICE,
  BOOLEAN,
  INTEGER,
  FILE
}

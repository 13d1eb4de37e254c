// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.query;

/**
 * A plug-in's query support for a connection. The project only passes it on.
 */
public interface QuerySupport {
}

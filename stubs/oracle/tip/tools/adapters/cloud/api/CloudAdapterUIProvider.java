// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.adapters.cloud.api;

/**
 * The web UI of an adapter plug-in (the class its cloud-adapter.xml names as webUIProviderClass).
 */
public interface CloudAdapterUIProvider {
}

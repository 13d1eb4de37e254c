// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.plugin;

/**
 * The entry class of a plug-in, named in its cloud-adapter.xml and built with its public no-arg
 * constructor.
 */
public interface CloudApplicationAdapterFactory {

  CloudApplicationAdapter createAdapter(AdapterPluginContext context) throws CloudApplicationAdapterException;
}

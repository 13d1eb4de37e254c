// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.metadata;

import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapterException;

/**
 * A plug-in's view of its application's metadata (objects, operations).
 */
public interface CloudMetadataBrowser {

  /**
   * Reads the application's metadata into the application model of the plug-in context.
   *
   * @param loadEndpointMetadata also read the metadata of the flow endpoint
   */
  void loadMetadata(boolean loadEndpointMetadata) throws CloudApplicationAdapterException;
}

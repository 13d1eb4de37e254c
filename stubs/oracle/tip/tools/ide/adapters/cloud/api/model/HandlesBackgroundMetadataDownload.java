// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.model;

import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;

/**
 * Implemented by an adapter whose metadata may be downloaded in the background and cached.
 */
public interface HandlesBackgroundMetadataDownload {

  MetadataDownloadHandler getMetadataDownloadHandler(AdapterPluginContext context);
}

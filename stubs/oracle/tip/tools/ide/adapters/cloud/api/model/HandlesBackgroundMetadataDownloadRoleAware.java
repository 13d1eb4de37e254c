// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.model;

import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;

/**
 * An adapter that decides per connection (by the "integrationRole" context object) whether its
 * metadata is cached.
 */
public interface HandlesBackgroundMetadataDownloadRoleAware extends HandlesBackgroundMetadataDownload {

  boolean metadataCachingSupported(AdapterPluginContext context);
}

// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.model;

import java.util.Set;

import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapterException;

/**
 * Downloads the metadata of one connection.
 */
public interface MetadataDownloadHandler {

  /**
   * The connection properties whose values make the signature of a cached model.
   */
  Set<String> signatureKeys();

  /**
   * Whether the application's metadata changed since the given time (epoch milliseconds).
   */
  boolean requiresRefresh(long lastModified);

  CloudApplicationModel downloadMetadata() throws CloudApplicationAdapterException;
}

// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.plugin;

import oracle.tip.tools.ide.adapters.cloud.api.connection.CloudConnection;
import oracle.tip.tools.ide.adapters.cloud.api.generation.RuntimeMetadataGenerator;
import oracle.tip.tools.ide.adapters.cloud.api.metadata.CloudMetadataBrowser;
import oracle.tip.tools.ide.adapters.cloud.api.query.QuerySupport;

/**
 * An adapter plug-in bound to one plug-in context. Plug-ins implement it.
 */
public interface CloudApplicationAdapter {

  CloudConnection getConnection();

  CloudMetadataBrowser getMetadataBrowser(CloudConnection connection);

  QuerySupport getQuerySupport(CloudConnection connection);

  RuntimeMetadataGenerator getRuntimeMetadataGenerator();
}

// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.generation;

import oracle.tip.tools.ide.adapters.cloud.api.connection.CloudConnection;
import oracle.tip.tools.ide.adapters.cloud.api.model.TransformationModel;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapterException;

/**
 * Generates the runtime artifacts of a flow endpoint (integration WSDL, JCA file and other
 * files) from its transformation model. Each plug-in supplies its own.
 */
public interface RuntimeMetadataGenerator {

  void setWSDLResourceOutput(ResourceCreationStrategy output);

  void setJCAResourceOutput(ResourceCreationStrategy output);

  void setMiscellaneousOutput(ResourceCreationStrategy output);

  void setTransformationModel(TransformationModel model);

  void setConnection(CloudConnection connection);

  void generate() throws CloudApplicationAdapterException;
}

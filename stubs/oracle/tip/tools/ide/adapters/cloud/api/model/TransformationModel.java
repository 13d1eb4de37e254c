// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.model;

import java.util.ArrayList;
import java.util.List;

import oracle.tip.tools.ide.adapters.cloud.api.metadata.OperationMapping;

/**
 * The model of a flow endpoint: its operations and what they map to.
 */
public class TransformationModel {

  private final List<OperationMapping> operationMappings = new ArrayList<OperationMapping>();

  public List<OperationMapping> getOperationMappings() {
    return operationMappings;
  }
}

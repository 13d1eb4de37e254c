// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.metadata;

import oracle.tip.tools.ide.adapters.cloud.api.model.CloudDataObjectNode;

/**
 * The mapping of a flow's message to a data object of the application.
 */
public class TypeMapping {

  private final CloudDataObjectNode targetDataObject;

  public TypeMapping(CloudDataObjectNode targetDataObject) {
    this.targetDataObject = targetDataObject;
  }

  public CloudDataObjectNode getTargetDataObject() {
    return targetDataObject;
  }
}

// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.impl.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.tip.tools.ide.adapters.cloud.api.model.CloudApplicationModel;
import oracle.tip.tools.ide.adapters.cloud.api.model.CloudDataObjectNode;

/**
 * An application model: its data objects and source artifacts.
 */
public class CloudApplicationModelImpl implements CloudApplicationModel {

  private final List<CloudDataObjectNode> dataObjects = new ArrayList<CloudDataObjectNode>();
  private final Map<String, Object> sourceArtifacts = new LinkedHashMap<String, Object>();

  public CloudApplicationModelImpl() {
  }

  /**
   * A copy of the data objects, so that a caller may remove objects while going through it.
   */
  public List<CloudDataObjectNode> getDataObjects() {
    return new ArrayList<CloudDataObjectNode>(dataObjects);
  }

  public void addDataObject(CloudDataObjectNode node) {
    dataObjects.add(node);
  }

  public void removeDataObject(CloudDataObjectNode node) {
    dataObjects.remove(node);
  }

  public Map<String, Object> getSourceArtifacts() {
    return sourceArtifacts;
  }

  public void addSourceArtifact(String name, Object artifact) {
    sourceArtifacts.put(name, artifact);
  }
}

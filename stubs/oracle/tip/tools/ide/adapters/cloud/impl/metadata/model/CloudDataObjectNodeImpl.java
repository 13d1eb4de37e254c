// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.impl.metadata.model;

import javax.xml.namespace.QName;

import oracle.tip.tools.ide.adapters.cloud.api.model.CloudDataObjectNode;

/**
 * A data object known by its qualified name.
 */
public class CloudDataObjectNodeImpl implements CloudDataObjectNode {

  private final QName qualifiedName;

  public CloudDataObjectNodeImpl(QName qualifiedName) {
    this.qualifiedName = qualifiedName;
  }

  public QName getQualifiedName() {
    return qualifiedName;
  }
}

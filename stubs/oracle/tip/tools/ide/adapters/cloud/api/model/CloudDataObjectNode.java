// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.model;

import javax.xml.namespace.QName;

/**
 * A data object (a business object or message type) of an application model.
 */
public interface CloudDataObjectNode {

  QName getQualifiedName();
}

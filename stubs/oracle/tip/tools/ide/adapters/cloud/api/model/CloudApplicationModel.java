// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.model;

import java.util.Map;

/**
 * The metadata of an application as a plug-in sees it, with the source documents it was read
 * from.
 */
public interface CloudApplicationModel {

  /**
   * The source artifacts by name (a live map).
   */
  Map<String, Object> getSourceArtifacts();

  void addSourceArtifact(String name, Object artifact);
}

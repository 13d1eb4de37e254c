// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.model;

/**
 * Implemented by a plug-in whose downloaded metadata has source artifacts to keep with the
 * connection.
 */
public interface AdapterArtifactHandler {

  /**
   * @return the bytes to keep for the model, or null for none
   */
  byte[] getArtifactBytesToPersist(CloudApplicationModel model);
}

// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.adapters.cloud.api;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import oracle.tip.tools.ide.adapters.cloud.api.generation.ResourceCreationStrategy;

/**
 * Keeps generated files in memory as artifacts of one kind ("WSDL", "JCA", "MISC"). Each artifact
 * is keyed by the current key name and the kind, e.g. "REQUEST_WSDL".
 */
public class ByteArrayResourceCreationStrategy implements ResourceCreationStrategy {

  private final String type;
  private String keyName;
  private final List<CloudAdapterArtifact> artifacts = new ArrayList<CloudAdapterArtifact>();

  public ByteArrayResourceCreationStrategy(String type) {
    this.type = type;
  }

  /**
   * The key prefix of the artifacts created from now on.
   */
  public void setKeyName(String keyName) {
    this.keyName = keyName;
  }

  public URL createResource(String name, byte[] content) throws IOException {
    artifacts.add(new CloudAdapterArtifact(keyName != null ? keyName + "_" + type : type, name, content, null));
    return null;
  }

  /**
   * The artifacts created so far (a live list).
   */
  public List<CloudAdapterArtifact> getArtifacts() {
    return artifacts;
  }
}

// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.adapters.cloud.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;

/**
 * The artifacts of one flow endpoint by kind ("JCA", "WSDL", "MISC"): those given (the request)
 * and those generated from them (empty lists until a generation puts its output there).
 */
public class CloudAdapterArtifacts {

  private final Map<String, List<CloudAdapterArtifact>> requestArtifacts = new HashMap<String, List<CloudAdapterArtifact>>();
  private final Map<String, List<CloudAdapterArtifact>> generatedArtifacts = new HashMap<String, List<CloudAdapterArtifact>>();
  private final String referenceName;
  private AdapterPluginContext adapterPluginContext;

  public CloudAdapterArtifacts(List<CloudAdapterArtifact> jcaArtifacts, List<CloudAdapterArtifact> wsdlArtifacts,
                               List<CloudAdapterArtifact> miscArtifacts, String referenceName) {
    requestArtifacts.put("JCA", jcaArtifacts);
    requestArtifacts.put("WSDL", wsdlArtifacts);
    requestArtifacts.put("MISC", miscArtifacts);
    generatedArtifacts.put("JCA", new ArrayList<CloudAdapterArtifact>());
    generatedArtifacts.put("WSDL", new ArrayList<CloudAdapterArtifact>());
    generatedArtifacts.put("MISC", new ArrayList<CloudAdapterArtifact>());
    this.referenceName = referenceName;
  }

  public String getReferenceName() {
    return referenceName;
  }

  /**
   * The given artifacts by kind (a kind given as null has a null entry).
   */
  public Map<String, List<CloudAdapterArtifact>> getRequestArtifacts() {
    return requestArtifacts;
  }

  /**
   * The generated artifacts by kind (a live map).
   */
  public Map<String, List<CloudAdapterArtifact>> getGeneratedArtifacts() {
    return generatedArtifacts;
  }

  public AdapterPluginContext getAdapterPluginContext() {
    return adapterPluginContext;
  }

  public void setAdapterPluginContext(AdapterPluginContext adapterPluginContext) {
    this.adapterPluginContext = adapterPluginContext;
  }
}

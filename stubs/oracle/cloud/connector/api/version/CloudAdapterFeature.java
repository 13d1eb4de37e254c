// Stand-in for outside code that is not available here (adapter runtime), written from the project's callers.
package oracle.cloud.connector.api.version;

/**
 * The feature set of the adapters. The project asks only for the one of all adapters (a null
 * type), so one shared instance answers every type.
 */
public class CloudAdapterFeature {

  private static final CloudAdapterFeature INSTANCE = new CloudAdapterFeature();

  private CloudAdapterFeature() {
  }

  public static CloudAdapterFeature getInstance(String adapterType) {
    return INSTANCE;
  }
}

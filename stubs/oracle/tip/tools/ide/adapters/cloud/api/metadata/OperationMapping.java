// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * One operation of a flow endpoint: the operation name, its properties (those of the JCA
 * interaction) and the data objects its request maps to.
 */
public class OperationMapping {

  private final String operationName;
  private final Properties operationProperties = new Properties();
  private final List<TypeMapping> requestObjectMappings = new ArrayList<TypeMapping>();

  public OperationMapping(String operationName) {
    this.operationName = operationName;
  }

  public String getOperationName() {
    return operationName;
  }

  public Properties getOperationProperties() {
    return operationProperties;
  }

  public List<TypeMapping> getRequestObjectMappings() {
    return requestObjectMappings;
  }
}

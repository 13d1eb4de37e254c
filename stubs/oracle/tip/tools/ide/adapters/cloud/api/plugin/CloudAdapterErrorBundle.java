// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.plugin;

import java.util.ListResourceBundle;

/**
 * Messages of CloudAdapterErrorCode, keyed by code.
 */
public class CloudAdapterErrorBundle extends ListResourceBundle {

  private static final Object[][] CONTENTS = {
    { "CASDK-0001", "The adapter reported an error for connection {0}" },
    { "CASDK-0002", "Unable to parse the artifacts of connection {0}" },
    { "CASDK-0003", "Unable to reach the host of connection {0}" },
    { "CASDK-0004", "The agent group {0} is not available" },
    { "CASDK-0005", "Unable to register adapter {0}: {1}" },
    { "CASDK-0006", "Error while searching the adapters" },
    { "CASDK-0007", "Adapter {0} not found" },
    { "CASDK-0008", "Unable to reach the messaging service at {0}" },
    { "CASDK-0011", "The adapter archive {0} has an invalid format" },
    { "CASDK-0012", "The adapter archive {0} has no META-INF/cloud-adapter.xml" },
    { "CASDK-0013", "Adapter {0} has the name of a pre-installed adapter" },
    { "CASDK-0014", "Invalid adapter plugin id {0}" },
    { "CASDK-0015", "Invalid developer key {0} for adapter {1}" },
    { "CASDK-0016", "Unable to read the deployment of {0}: {1}" },
    { "CASDK-0017", "Unable to save the deployment of {0}: {1}" },
    { "CASDK-0018", "Unable to deploy {0}: {1}" },
    { "CASDK-0019", "Not allowed to replace the deployment of adapter {0}" },
    { "CASDK-0020", "The adapter archive failed the class scan{0}" }
  };

  protected Object[][] getContents() {
    return CONTENTS;
  }
}

/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.cloud.cpi.common.util;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Takes the transport type (AQ or OMCS) of each agent group for the metadata repository, which
 * keeps nothing here, and gives the agent runtime's data folder.
 */
public class CpiCommonUtils {

  /**
   * System property naming the agent runtime's data folder.
   */
  public static final String DATA_DIR_PROPERTY = "cpi.agent.data.dir";

  private static final Logger logger = Logger.getLogger(CpiCommonUtils.class.getName());

  private CpiCommonUtils() {
  }

  public static void setAgentTransportTypeToMds(String agentGroupId, String transportType) {
    logger.log(Level.FINE, "Transport type of agent group {0} set to {1}", new Object[] { agentGroupId, transportType });
  }

  public static void removeAgentTransportTypeFromMds(String agentGroupId) {
    logger.log(Level.FINE, "Transport type of agent group {0} removed", agentGroupId);
  }

  /**
   * The folder named by cpi.agent.data.dir, else the folder agent-runtime under java.io.tmpdir.
   */
  public static File getDataFolder() {
    String dir = System.getProperty(DATA_DIR_PROPERTY);
    return dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "agent-runtime");
  }
}

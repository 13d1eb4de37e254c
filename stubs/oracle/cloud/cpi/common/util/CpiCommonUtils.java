/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.cloud.cpi.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Records the transport type (AQ or OMCS) of each agent group in the metadata repository, which is
 * kept in memory here.
 */
public class CpiCommonUtils {

  private static final Logger logger = Logger.getLogger(CpiCommonUtils.class.getName());

  private static final Map<String, String> transportTypes = new ConcurrentHashMap<String, String>();

  private CpiCommonUtils() {
  }

  public static void setAgentTransportTypeToMds(String agentGroupId, String transportType) {
    transportTypes.put(agentGroupId, transportType);
    logger.log(Level.FINE, "Transport type of agent group {0} set to {1}", new Object[] { agentGroupId, transportType });
  }

  public static void removeAgentTransportTypeFromMds(String agentGroupId) {
    transportTypes.remove(agentGroupId);
    logger.log(Level.FINE, "Transport type of agent group {0} removed", agentGroupId);
  }
}

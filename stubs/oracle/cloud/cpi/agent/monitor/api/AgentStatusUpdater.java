/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.cloud.cpi.agent.monitor.api;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.monitor.message.AgentPropertiesData;

/**
 * Keeps status reports, the last one per agent instance id.
 */
public class AgentStatusUpdater {

  private static final Logger logger = Logger.getLogger(AgentStatusUpdater.class.getName());

  private final Map<String, AgentPropertiesData> lastReports;

  AgentStatusUpdater(Map<String, AgentPropertiesData> lastReports) {
    this.lastReports = lastReports;
  }

  /**
   * Keeps the report in place of the previous one of its instance. A report that names no
   * instance is not kept and gives false.
   */
  public boolean updateAgentStatus(AgentPropertiesData data) {
    String agentInstanceId = data.getAgentInstanceId();
    if (agentInstanceId == null) {
      logger.log(Level.WARNING, "Agent status report without agentInstanceId ignored");
      return false;
    }
    lastReports.put(agentInstanceId.toUpperCase(), data);
    logger.log(Level.FINE, "Agent status of {0} updated", agentInstanceId);
    return true;
  }
}

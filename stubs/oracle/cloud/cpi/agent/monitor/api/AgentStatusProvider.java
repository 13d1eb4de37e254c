/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.cloud.cpi.agent.monitor.api;

import java.util.HashMap;
import java.util.Map;

import oracle.cloud.cpi.agent.monitor.message.AgentPropertiesData;

/**
 * Answers status questions from the last status report of each agent instance.
 */
public class AgentStatusProvider {

  private static final String ACTIVE = "ACTIVE";

  private final Map<String, AgentPropertiesData> lastReports;

  AgentStatusProvider(Map<String, AgentPropertiesData> lastReports) {
    this.lastReports = lastReports;
  }

  /**
   * The fields of the last report of the instance named by the request's agentInstanceId, as
   * text; empty when the instance has sent no report.
   */
  public Map<String, String> getMonitoringMetricsByAgent(Map<String, String> request) {
    Map<String, String> metrics = new HashMap<String, String>();
    String agentInstanceId = request.get("agentInstanceId");
    AgentPropertiesData report = agentInstanceId == null ? null : lastReports.get(agentInstanceId.toUpperCase());
    if (report != null) {
      for (Map.Entry<String, Object> field : report.getProperties().entrySet()) {
        metrics.put(field.getKey(), field.getValue() == null ? null : field.getValue().toString());
      }
    }
    return metrics;
  }

  /**
   * ACTIVE when the last report of some instance of the group has healthStatus ACTIVE, else
   * INACTIVE. Group ids are compared ignoring case.
   */
  public String getMonitoringMetricsByAgentDefinition(String agentGroupId) {
    for (AgentPropertiesData report : lastReports.values()) {
      if (agentGroupId != null && agentGroupId.equalsIgnoreCase(report.getAgentGroupId()) &&
          ACTIVE.equals(String.valueOf(report.getProperties().get("healthStatus")))) {
        return ACTIVE;
      }
    }
    return "INACTIVE";
  }
}

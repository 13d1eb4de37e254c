/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.cloud.cpi.agent.monitor.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.cloud.cpi.agent.monitor.message.AgentPropertiesData;

/**
 * Gives the status updater, which keeps the last status report of each agent instance, and the
 * status provider, which answers from those reports. The reports are kept in memory.
 */
public class AgentStatusFactory {

  private static final AgentStatusFactory instance = new AgentStatusFactory();

  private final Map<String, AgentPropertiesData> lastReports = new ConcurrentHashMap<String, AgentPropertiesData>();

  private AgentStatusFactory() {
  }

  public static AgentStatusFactory getInstance() {
    return instance;
  }

  public AgentStatusUpdater createAgentStatusUpdater() {
    return new AgentStatusUpdater(lastReports);
  }

  public AgentStatusProvider createAgentStatusProvider() {
    return new AgentStatusProvider(lastReports);
  }
}

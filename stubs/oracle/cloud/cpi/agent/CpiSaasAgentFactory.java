/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.cloud.cpi.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates and keeps the SaaS agent of each agent group.
 */
public class CpiSaasAgentFactory {

  private static final Logger logger = Logger.getLogger(CpiSaasAgentFactory.class.getName());

  private static final CpiSaasAgentFactory instance = new CpiSaasAgentFactory();

  private final Map<String, CpiSaasAgent> agents = new ConcurrentHashMap<String, CpiSaasAgent>();

  private CpiSaasAgentFactory() {
  }

  public static CpiSaasAgentFactory getInstance() {
    return instance;
  }

  /**
   * The agent of the group, created on first use.
   */
  public CpiSaasAgent createCpiSaasAgent(String agentGroupId) {
    return agents.computeIfAbsent(agentGroupId, CpiSaasAgent::new);
  }

  public void destroyCpiSaasAgent(String agentGroupId) {
    agents.remove(agentGroupId);
    logger.log(Level.FINE, "SaaS agent of group {0} destroyed", agentGroupId);
  }

  /**
   * Drops the group's agent after its transport type changed; the next use creates it anew.
   */
  public void switchCpiSaasAgentType(String agentGroupId) {
    agents.remove(agentGroupId);
    logger.log(Level.FINE, "SaaS agent of group {0} switched", agentGroupId);
  }
}

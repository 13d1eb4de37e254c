/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.cloud.cpi.agent.monitor;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts the consumption of agent monitoring messages.
 */
public class AgentMonitor {

  private static final Logger logger = Logger.getLogger(AgentMonitor.class.getName());

  AgentMonitor() {
  }

  public void consumeAgentMonitoringMessage() {
    MonitoringSchedulerFactory.getInstance().getAgentMonitoringMessageScheduler().scheduleAgentMonitoringMessage();
    logger.log(Level.INFO, "Agent monitoring started");
  }
}

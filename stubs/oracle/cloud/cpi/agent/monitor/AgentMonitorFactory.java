/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.cloud.cpi.agent.monitor;

/**
 * Gives agent monitors.
 */
public class AgentMonitorFactory {

  private static final AgentMonitorFactory instance = new AgentMonitorFactory();

  private AgentMonitorFactory() {
  }

  public static AgentMonitorFactory getInstance() {
    return instance;
  }

  public AgentMonitor createAgentMonitor() {
    return new AgentMonitor();
  }
}

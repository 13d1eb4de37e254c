/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.cloud.cpi.agent.monitor;

/**
 * Gives the one scheduler of agent monitoring messages.
 */
public class MonitoringSchedulerFactory {

  private static final MonitoringSchedulerFactory instance = new MonitoringSchedulerFactory();

  private final AgentMonitoringMessageScheduler scheduler = new AgentMonitoringMessageScheduler();

  private MonitoringSchedulerFactory() {
  }

  public static MonitoringSchedulerFactory getInstance() {
    return instance;
  }

  public AgentMonitoringMessageScheduler getAgentMonitoringMessageScheduler() {
    return scheduler;
  }
}

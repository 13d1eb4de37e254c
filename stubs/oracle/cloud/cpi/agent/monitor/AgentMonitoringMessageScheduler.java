/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.cloud.cpi.agent.monitor;

/**
 * Whether agent monitoring messages are being consumed. Status reports reach this program through
 * its monitor endpoint, so the schedule only records that monitoring is on.
 */
public class AgentMonitoringMessageScheduler {

  private boolean running;

  AgentMonitoringMessageScheduler() {
  }

  synchronized void scheduleAgentMonitoringMessage() {
    running = true;
  }

  public synchronized Boolean isRunningScheduledAgentMonitoringMessage() {
    return running;
  }

  /**
   * Stops the schedule; true once it is stopped.
   */
  public synchronized Boolean cancelScheduledAgentMonitoringMessage() {
    running = false;
    return Boolean.TRUE;
  }
}

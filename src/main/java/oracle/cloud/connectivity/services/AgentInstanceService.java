package oracle.cloud.connectivity.services;

import java.util.Date;
import java.util.List;
import java.util.Map;

import oracle.cloud.connectivity.AgentInstance;
import oracle.cloud.connectivity.LockInfo;
import oracle.cloud.connectivity.persistence.PersistenceException;

/**
 * Public API for Processing AgentInstance
 */
public interface AgentInstanceService extends Auditable {

  /**
   * Finds an AgentInstance by its id
   *
   * @param id the AgentInstance Id
   * @return an AgentInstance, or null
   */
  public AgentInstance findAgentInstanceById(String id) throws PersistenceException, ConnectivityServiceException;

  /**
   * Finds the AgentInstances of an AgentDefinition
   *
   * @param id the AgentDefinition Id
   * @return list of AgentInstance
   */
  public List<AgentInstance> findAllAgentInstanceByAgentDefinitionId(String id) throws PersistenceException,
                                                                                      ConnectivityServiceException;

  /**
   * Creates an AgentInstance and starts the agent monitoring if needed.
   *
   * @param instance the AgentInstance to create
   * @return AgentInstance id
   */
  public String createAgentInstance(AgentInstance instance) throws PersistenceException, ConnectivityServiceException;

  /**
   * Deletes an AgentInstance that is not running.
   *
   * @param id the AgentInstance Id
   */
  public void deleteAgentInstance(String id) throws PersistenceException, ConnectivityServiceException;

  /**
   * Updates an AgentInstance
   *
   * @param instance the AgentInstance
   */
  public void updateAgentInstance(AgentInstance instance) throws PersistenceException, ConnectivityServiceException;

  public void unlockAllSessions() throws PersistenceException, ConnectivityServiceException;

  public Date getInstanceLockedDate(String id) throws PersistenceException, ConnectivityServiceException;

  public boolean isInstanceLocked(String id) throws PersistenceException, ConnectivityServiceException;

  public void lockInstance(String id) throws PersistenceException, ConnectivityServiceException;

  public String getInstanceLockedBy(String id) throws PersistenceException, ConnectivityServiceException;

  public void unlockInstance(String id) throws PersistenceException, ConnectivityServiceException;

  public void unlockAllInstances() throws PersistenceException, ConnectivityServiceException;

  public boolean hasAgentInstances() throws PersistenceException, ConnectivityServiceException;

  public LockInfo getInstanceLockInfo(String id) throws PersistenceException, ConnectivityServiceException;

  /**
   * Returns the monitoring metrics the agent runtime reports for an AgentInstance.
   *
   * @param agentInstanceId the AgentInstance Id
   * @return the metrics, e.g. "healthStatus"
   */
  public Map<String, String> getMonitoringMetrics(String agentInstanceId) throws ConnectivityServiceException;
}

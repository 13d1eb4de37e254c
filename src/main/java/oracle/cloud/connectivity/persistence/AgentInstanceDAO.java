package oracle.cloud.connectivity.persistence;

import java.util.Date;
import java.util.List;

import oracle.cloud.connectivity.AgentInstance;
import oracle.cloud.connectivity.AuditInfo;
import oracle.cloud.connectivity.LockInfo;

/**
 * Store of agent instances, keyed by the id the caller chose.
 */
public interface AgentInstanceDAO {
  /**
   * @return the instance, or null when none has this id
   */
  public AgentInstance getAgentInstanceById(String id) throws PersistenceException;

  /**
   * @return a new, mutable list of the instances of the agent definition
   */
  public List<AgentInstance> getInstancesByAgentDefinition(String agentDefinitionId) throws PersistenceException;

  /**
   * @return the id of the stored instance
   */
  public String createAgentInstance(AgentInstance instance) throws PersistenceException;

  public void updateAgentInstance(AgentInstance instance) throws PersistenceException;

  public void deleteAgentInstance(String id) throws PersistenceException;

  public boolean hasAgentInstances() throws PersistenceException;

  public AuditInfo getAuditInfo(String id) throws PersistenceException;

  public void unlockAllSessions() throws PersistenceException;

  public Date getLockedDate(String id) throws PersistenceException;

  public boolean isLocked(String id) throws PersistenceException;

  public void lock(String id) throws PersistenceException;

  public String lockedBy(String id) throws PersistenceException;

  public void unlock(String id) throws PersistenceException;

  public void unlockAllInstances() throws PersistenceException;

  public LockInfo getLockInfo(String id) throws PersistenceException;
}

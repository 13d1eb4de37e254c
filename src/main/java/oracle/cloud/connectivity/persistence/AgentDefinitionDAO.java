package oracle.cloud.connectivity.persistence;

import java.util.Date;
import java.util.List;

import oracle.cloud.connectivity.AgentDefinition;
import oracle.cloud.connectivity.AuditInfo;
import oracle.cloud.connectivity.LockInfo;

/**
 * Store of agent definitions (agent groups), keyed by the id the caller chose.
 */
public interface AgentDefinitionDAO {
  /**
   * @return the definition, or null when none has this id
   */
  public AgentDefinition getAgentDefinition(String id) throws PersistenceException;

  /**
   * @return a new, mutable list
   */
  public List<AgentDefinition> getAllAgentDefinitions() throws PersistenceException;

  /**
   * @return the id of the stored definition
   */
  public String createAgentDefinition(AgentDefinition agentDef) throws PersistenceException;

  public void updateAgentDefinition(AgentDefinition agentDef) throws PersistenceException;

  public void removeAgentDefinition(String id) throws PersistenceException;

  public void removeAgentDefinition(String id, String lockGroupId) throws PersistenceException;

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

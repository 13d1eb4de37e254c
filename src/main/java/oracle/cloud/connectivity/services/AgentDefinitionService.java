package oracle.cloud.connectivity.services;

import java.util.Date;
import java.util.List;

import oracle.cloud.connectivity.AgentDefinition;
import oracle.cloud.connectivity.LockInfo;
import oracle.cloud.connectivity.persistence.PersistenceException;

/**
 * Public API for Processing AgentDefinition
 */
public interface AgentDefinitionService extends Auditable {

  /**
   * Finds an AgentDefinition by its id
   * 
   * @param id the AgentDefinition Id
   * 
   * @return an AgentDefinition
   * 
   * @throws PersistenceException
   */
  public AgentDefinition findAgentDefinitionById(String id) throws PersistenceException;

  /**
   * Finds all AgentDefinitions
   * 
   * @return list of AgentDefinition
   * 
   * @throws PersistenceException
   */
  public List<AgentDefinition> findAllAgentDefinition() throws PersistenceException;

  /**
   * Finds all available AgentDefinitions
   * <br>
   * On external compute a connectivity AgentDefinition is available if it has at least 1 AgentInstance
   * <br>
   * Otherwise an AgentDefinition is available if its status is available
   * 
   * @return list of AgentDefinitions
   * 
   * @throws PersistenceException
   */
  public List<AgentDefinition> findAllAvailableAgentDefinition() throws PersistenceException;

  /**
   * Creates an AgentDefinition and, for connectivity definitions, its AQ artifacts.
   * 
   * @param agentDef the AgentDefinition to create
   * 
   * @return AgentDefinition id
   * 
   * @throws PersistenceException
   * 
   * @see AgentDefinition
   * @see CloudConnectivityDAOFactory
   */
  public String createAgentDefinition(AgentDefinition agentDef) throws PersistenceException;

  /**
   * Removes an AgentDefinition and its transporter artifacts. A connectivity AgentDefinition must be empty.
   * 
   * @param id the AgentDefinition Id
   * 
   * @throws PersistenceException
   */
  public void removeAgentDefinition(String id) throws PersistenceException;

  /**
   * Removes an AgentDefinition and its transporter artifacts. A connectivity AgentDefinition must be empty.
   * 
   * @param id the AgentDefinition Id
   * @param lockGroupId the lock group id
   * 
   * @throws PersistenceException
   * 
   * @see ConnectivityServiceContextHolder#getContext()
   */
  public void removeAgentDefinition(String id, String lockGroupId) throws PersistenceException;

  /**
   * Updates an AgentDefinition.
   * 
   * @param agentDef the AgentDefinition to update
   * 
   * @throws PersistenceException
   */
  public void updateAgentDefinition(AgentDefinition agentDef) throws PersistenceException;

  /**
   * Unlocks all AgentDefinitions groups
   * 
   * @throws PersistenceException
   */
  public void unlockAllSessions() throws PersistenceException, ConnectivityServiceException;

  /**
   * Retrieves the system time when the AgentDefinition was locked.
   * 
   * @param id the AgentDefinition id
   * 
   * @return the date when the AgentDefinition was locked
   * 
   * @throws PersistenceException
   */
  public Date getInstanceLockedDate(String id) throws PersistenceException, ConnectivityServiceException;

  /**
   * 
   * Retrieves the value of the isLocked flag
   * 
   * @param id the AgentDefinition id
   * 
   * @return true if the AgentDefinition is locked, otherwise return false
   * 
   * @throws PersistenceException, ConnectivityServiceException
   */
  public boolean isInstanceLocked(String id) throws PersistenceException, ConnectivityServiceException;

  /**
   * 
   * Locks the Agent Definition
   * 
   * @param id agent definition id
   * 
   * @throws PersistenceException, ConnectivityServiceException
   */
  public void lockInstance(String id) throws PersistenceException, ConnectivityServiceException;

  /**
   * Retrieves the username of the user that locked the AgentDefinition.
   * 
   * @param id the AgentDefinition id
   * 
   * @return the user that locked it
   * 
   * @throws PersistenceException, ConnectivityServiceException
   */
  public String getInstanceLockedBy(String id) throws PersistenceException, ConnectivityServiceException;

  /**
   * Unlocks the AgentDefinition
   * 
   * @param id the AgentDefinition id
   * 
   * @throws PersistenceException
   */
  public void unlockInstance(String id) throws PersistenceException, ConnectivityServiceException;

  /**
   * Unlocks all AgentDefinitions
   * 
   * @throws PersistenceException
   */
  public void unlockAllInstances() throws PersistenceException, ConnectivityServiceException;
  
  /**
   * 
   * Returns the lock info associated with the instance
   * 
   * @param id agent definition id
   * 
   * @throws PersistenceException, ConnectivityServiceException
   */
  public LockInfo getInstanceLockInfo(String id) throws PersistenceException, ConnectivityServiceException;



  /**
   * This method returns the agent version for the specified agent definition.
   * 
   * @param agentDefinitionId the agent definition id
   * 
   * @return an agent version string
   * 
   * @throws PersistenceException, ConnectivityServiceException
   */
  public String getAgentVersion(String agentDefinitionId) throws PersistenceException,
                                                                 ConnectivityServiceException;
}

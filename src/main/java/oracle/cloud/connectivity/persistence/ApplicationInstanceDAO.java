package oracle.cloud.connectivity.persistence;

import java.util.Date;
import java.util.List;
import java.util.Map;

import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.ApplicationType;
import oracle.cloud.connectivity.AuditInfo;
import oracle.cloud.connectivity.LockInfo;
import oracle.cloud.connectivity.SecuredAuditInfo;

/**
 * Store of application instances (connections). The id and the instance code are both unique;
 * locks and audit data are kept by instance code.
 */
public interface ApplicationInstanceDAO {
  /**
   * @return the instance, or null when none has this code
   */
  public ApplicationInstance getApplicationInstanceByCode(String instanceCode) throws PersistenceException;

  /**
   * @return the instance, or null when none has this id
   */
  public ApplicationInstance getApplicationInstanceById(String id) throws PersistenceException;

  /**
   * @return a new, mutable list
   */
  public List<ApplicationInstance> getAllApplicationInstances() throws PersistenceException;

  /**
   * @return a new, mutable list of the instances without their attachments and source artifacts
   */
  public List<ApplicationInstance> getAllApplicationInstancesLiteObject() throws PersistenceException;

  /**
   * @return a new, mutable list of the instances of the application type
   */
  public List<ApplicationInstance> getInstancesByApplicationType(String applicationTypeId) throws PersistenceException;

  /**
   * @return a new, mutable list of the instances with this status
   */
  public List<ApplicationInstance> getInstancesByStatus(String status) throws PersistenceException;

  /**
   * @return the number of instances that findApplicationInstancesByQuery selects before paging
   */
  public Integer getApplicationInstancesCount(String searchName,
                                              Map<String, Object> parameters) throws PersistenceException;

  /**
   * @return a new, mutable list holding one page of the selected instances
   */
  public List<ApplicationInstance> findApplicationInstancesByQuery(String searchName, int startIndex, int maxResults,
                                                                   Map<String, Object> parameters) throws PersistenceException;

  /**
   * @return the id of the stored instance
   */
  public String createApplicationInstance(ApplicationInstance instance) throws PersistenceException;

  /**
   * Stores the instance as a new one, under a new id.
   *
   * @return the id of the stored copy
   */
  public String cloneApplicationInstance(ApplicationInstance instance) throws PersistenceException;

  public void deleteApplicationInstance(String id) throws PersistenceException;

  public void deleteApplicationByInstanceCode(String instanceCode) throws PersistenceException;

  public void deleteApplicationByInstanceCode(String instanceCode, String lockGroupId) throws PersistenceException;

  public void updateApplicationInstance(ApplicationInstance instance) throws PersistenceException;

  /**
   * Sets the percentage of the type's required connection properties that the instance fills and
   * the matching status, stores the instance and returns it.
   */
  public ApplicationInstance updateApplicationInstancePercentCompletionAndStatus(ApplicationInstance instance,
                                                                                 ApplicationType type) throws PersistenceException;

  public boolean hasApplicationInstances() throws PersistenceException;

  public AuditInfo getAuditInfo(String instanceCode) throws PersistenceException;

  public SecuredAuditInfo getSecuredAuditInfo(String instanceCode) throws PersistenceException;

  public void unlockAllSessions() throws PersistenceException;

  public Date getLockedDate(String instanceCode) throws PersistenceException;

  public boolean isLocked(String instanceCode) throws PersistenceException;

  public void lock(String instanceCode) throws PersistenceException;

  public String lockedBy(String instanceCode) throws PersistenceException;

  public void unlock(String instanceCode) throws PersistenceException;

  public void unlockAllInstances() throws PersistenceException;

  public LockInfo getLockInfo(String instanceCode) throws PersistenceException;
}

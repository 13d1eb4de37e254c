package oracle.cloud.connectivity.persistence;

import java.util.List;

import oracle.cloud.connectivity.ApplicationType;

/**
 * Store of application types. The id and the name are both unique.
 */
public interface ApplicationTypeDAO {
  /**
   * @return the type, or null when none has this name
   */
  public ApplicationType getApplicationTypeByName(String name) throws PersistenceException;

  /**
   * @return the type, or null when none has this id
   */
  public ApplicationType getApplicationType(String id) throws PersistenceException;

  /**
   * @return a new, mutable list
   */
  public List<ApplicationType> getAllApplicationTypes() throws PersistenceException;

  /**
   * Fails with REASON_CODE.DUPLICATE when a type of the same name is stored.
   *
   * @return the id of the stored type
   */
  public String createApplicationType(ApplicationType type) throws PersistenceException;

  public void updateApplicationType(ApplicationType type) throws PersistenceException;

  public void removeApplicationTypeByName(String name) throws PersistenceException;
}

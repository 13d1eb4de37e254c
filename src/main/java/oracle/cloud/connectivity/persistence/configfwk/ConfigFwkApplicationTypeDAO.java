/*
 * Persists application types as JSON files keyed by id, with no locks or audit stamps. Name
 * lookups scan every file and compare with case, so "REST" and "rest" are separate types here,
 * while ConfigFwkApplicationInstanceDAO matches type refs to names ignoring case. Create, update
 * and remove by name each run their check and their write inside a block synchronized on the
 * shared store.
 */
package oracle.cloud.connectivity.persistence.configfwk;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import oracle.cloud.connectivity.ApplicationType;
import oracle.cloud.connectivity.persistence.ApplicationTypeDAO;
import oracle.cloud.connectivity.persistence.PersistenceException;

/**
 * Application types kept as files of the folder applicationTypes, by id.
 */
class ConfigFwkApplicationTypeDAO implements ApplicationTypeDAO {
  private static final String NAME = "applicationTypes";

  private final JsonFileStore<ApplicationType> store = JsonFileStore.of(NAME, ApplicationType.class);

  @Override
  public ApplicationType getApplicationTypeByName(String name) throws PersistenceException {
    for (ApplicationType type : store.readAll().values()) {
      // The first match in file-name order is returned.
      if (type.getName() != null && type.getName().equals(name)) {
        return type;
      }
    }
    return null;
  }

  @Override
  public ApplicationType getApplicationType(String id) throws PersistenceException {
    return store.read(id);
  }

  @Override
  public List<ApplicationType> getAllApplicationTypes() throws PersistenceException {
    return new ArrayList<ApplicationType>(store.readAll().values());
  }

  /**
   * Gives the type a new id when it has none. Fails when its name or id is taken.
   */
  @Override
  public String createApplicationType(ApplicationType type) throws PersistenceException {
    synchronized (store) {
      // A null name never matches a stored type, so any number of types without a name can be
      // created.
      if (getApplicationTypeByName(type.getName()) != null) {
        throw new PersistenceException(type, PersistenceException.REASON_CODE.DUPLICATE,
                                       "An application type named " + type.getName() + " already exists");
      }
      if (type.getId() == null) {
        type.setId(UUID.randomUUID().toString());
      }
      if (store.read(type.getId()) != null) {
        throw new PersistenceException(type, PersistenceException.REASON_CODE.DUPLICATE,
                                       "An application type with id " + type.getId() + " already exists");
      }
      store.write(type.getId(), type);
      // Unlike in the lockable DAOs, nothing is stamped after the write, so the id can be returned
      // inside the block.
      return type.getId();
    }
  }

  @Override
  public void updateApplicationType(ApplicationType type) throws PersistenceException {
    synchronized (store) {
      // A null id fails as NOT_FOUND before any file is read.
      if (type.getId() == null || store.read(type.getId()) == null) {
        throw new PersistenceException(type, PersistenceException.REASON_CODE.NOT_FOUND,
                                       "No application type found with id " + type.getId());
      }
      store.write(type.getId(), type);
    }
  }

  @Override
  public void removeApplicationTypeByName(String name) throws PersistenceException {
    synchronized (store) {
      ApplicationType type = getApplicationTypeByName(name);
      if (type != null) {
        // Deletes by the id found through the name scan. An unknown name does nothing and raises
        // nothing.
        store.delete(type.getId());
      }
    }
  }
}

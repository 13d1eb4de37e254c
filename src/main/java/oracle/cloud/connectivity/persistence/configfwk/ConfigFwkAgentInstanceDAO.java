/*
 * Persists agent instances through the shared store of the folder agentInstances, keyed by the
 * upper-cased id, and inherits edit locks and audit stamps from ConfigFwkLockableDAO under that
 * same key. Create and update run their check and their write inside one block synchronized on the
 * store, then stamp the audit record outside it. Delete drops the file together with its lock and
 * stamps.
 */
package oracle.cloud.connectivity.persistence.configfwk;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import oracle.cloud.connectivity.AgentInstance;
import oracle.cloud.connectivity.persistence.AgentInstanceDAO;
import oracle.cloud.connectivity.persistence.PersistenceException;

/**
 * Agent instances kept as files of the folder agentInstances. Ids, and the agent definition ids
 * they refer to, are compared without regard to case.
 */
class ConfigFwkAgentInstanceDAO extends ConfigFwkLockableDAO implements AgentInstanceDAO {
  private static final String NAME = "agentInstances";

  private final JsonFileStore<AgentInstance> store = JsonFileStore.of(NAME, AgentInstance.class);

  ConfigFwkAgentInstanceDAO() {
    super(NAME);
  }

  @Override
  String key(String id) {
    // Upper-casing makes "ab12" and "AB12" name the same file, and the inherited lock and audit
    // methods go through this key too, so they follow the same rule.
    return id.toUpperCase();
  }

  @Override
  public AgentInstance getAgentInstanceById(String id) throws PersistenceException {
    // A null id returns null here instead of failing in key() on toUpperCase.
    return id == null ? null : store.read(key(id));
  }

  @Override
  public List<AgentInstance> getInstancesByAgentDefinition(String agentDefinitionId) throws PersistenceException {
    List<AgentInstance> instances = new ArrayList<AgentInstance>();
    for (AgentInstance instance : store.readAll().values()) {
      // Scans every stored instance. A null agentDefinitionId matches none, so the result is an
      // empty list. For example, "def-1" matches an instance whose definition is "DEF-1".
      if (agentDefinitionId != null && agentDefinitionId.equalsIgnoreCase(instance.getAgentDefinition())) {
        instances.add(instance);
      }
    }
    return instances;
  }

  /**
   * Keeps the id the instance has (a new one when it has none); fails when it is taken.
   */
  @Override
  public String createAgentInstance(AgentInstance instance) throws PersistenceException {
    // Every DAO of this folder gets the same store object, so two threads of this program cannot
    // both pass the check for one id.
    synchronized (store) {
      if (instance.getId() == null) {
        instance.setId(UUID.randomUUID().toString());
      }
      if (store.read(key(instance.getId())) != null) {
        throw new PersistenceException(instance, PersistenceException.REASON_CODE.DUPLICATE,
                                       "An agent instance with id " + instance.getId() + " already exists");
      }
      store.write(key(instance.getId()), instance);
    }
    // Stamped after the block, so a DUPLICATE failure leaves the stamps of the existing instance
    // as they were.
    stampCreated(instance.getId());
    return instance.getId();
  }

  @Override
  public void updateAgentInstance(AgentInstance instance) throws PersistenceException {
    synchronized (store) {
      if (store.read(key(instance.getId())) == null) {
        throw new PersistenceException(instance, PersistenceException.REASON_CODE.NOT_FOUND,
                                       "No agent instance found with id " + instance.getId());
      }
      store.write(key(instance.getId()), instance);
    }
    stampUpdated(instance.getId());
  }

  @Override
  public void deleteAgentInstance(String id) throws PersistenceException {
    // An id that is not stored raises nothing; its stamps are dropped either way.
    store.delete(key(id));
    removeStamps(id);
  }

  @Override
  public boolean hasAgentInstances() throws PersistenceException {
    return !store.readAll().isEmpty();
  }
}

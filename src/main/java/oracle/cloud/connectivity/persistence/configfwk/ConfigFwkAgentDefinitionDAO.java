package oracle.cloud.connectivity.persistence.configfwk;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import oracle.cloud.connectivity.AgentDefinition;
import oracle.cloud.connectivity.persistence.AgentDefinitionDAO;
import oracle.cloud.connectivity.persistence.PersistenceException;

/**
 * Agent definitions kept as files of the folder agentDefinitions. Ids are compared without regard
 * to case, since agent instances name their group upper-cased.
 */
class ConfigFwkAgentDefinitionDAO extends ConfigFwkLockableDAO implements AgentDefinitionDAO {
  private static final String NAME = "agentDefinitions";

  private final JsonFileStore<AgentDefinition> store = JsonFileStore.of(NAME, AgentDefinition.class);

  ConfigFwkAgentDefinitionDAO() {
    super(NAME);
  }

  @Override
  String key(String id) {
    return id.toUpperCase();
  }

  @Override
  public AgentDefinition getAgentDefinition(String id) throws PersistenceException {
    return id == null ? null : store.read(key(id));
  }

  @Override
  public List<AgentDefinition> getAllAgentDefinitions() throws PersistenceException {
    return new ArrayList<AgentDefinition>(store.readAll().values());
  }

  /**
   * Keeps the id the definition has (a new one when it has none); fails when it is taken.
   */
  @Override
  public String createAgentDefinition(AgentDefinition agentDef) throws PersistenceException {
    synchronized (store) {
      if (agentDef.getId() == null) {
        agentDef.setId(UUID.randomUUID().toString());
      }
      if (store.read(key(agentDef.getId())) != null) {
        throw new PersistenceException(agentDef, PersistenceException.REASON_CODE.DUPLICATE,
                                       "An agent definition with id " + agentDef.getId() + " already exists");
      }
      store.write(key(agentDef.getId()), agentDef);
    }
    stampCreated(agentDef.getId());
    return agentDef.getId();
  }

  @Override
  public void updateAgentDefinition(AgentDefinition agentDef) throws PersistenceException {
    synchronized (store) {
      if (store.read(key(agentDef.getId())) == null) {
        throw new PersistenceException(agentDef, PersistenceException.REASON_CODE.NOT_FOUND,
                                       "No agent definition found with id " + agentDef.getId());
      }
      store.write(key(agentDef.getId()), agentDef);
    }
    stampUpdated(agentDef.getId());
  }

  @Override
  public void removeAgentDefinition(String id) throws PersistenceException {
    store.delete(key(id));
    removeStamps(id);
  }

  /**
   * The same as removeAgentDefinition(id): the lock goes with the definition whatever its group.
   */
  @Override
  public void removeAgentDefinition(String id, String lockGroupId) throws PersistenceException {
    removeAgentDefinition(id);
  }
}

package oracle.cloud.connectivity.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Locale;
import java.util.UUID;

import oracle.cloud.connectivity.AgentDefinition;
import oracle.cloud.connectivity.AgentDefinitionType;
import oracle.cloud.connectivity.ApplicationType;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.TestServer;
import oracle.cloud.connectivity.services.AgentDefinitionService;
import oracle.cloud.connectivity.services.ApplicationTypesService;
import oracle.cloud.connectivity.services.ConnectivityServiceFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The default store (one JSON file per object in the data folder), through the services as other
 * programs reach them. Every check reads through a new service factory, so a new DAO factory.
 */
public class ConfigFwkStoreTest {

  @BeforeClass
  public static void dataFolder() throws Exception {
    // One data folder for the whole test JVM: the one the running program uses.
    TestServer.start();
  }

  private static ConnectivityServiceFactory services(String user) {
    return new ConnectivityServiceFactory(new ConnectivityServiceContext(user, Locale.US));
  }

  /** An agent group stored by one user reads back anew and takes another user's update. */
  @Test
  public void agentDefinitionReadsBackAndUpdates() throws Exception {
    String id = "STORE" + UUID.randomUUID().toString().replace("-", "").toUpperCase();
    AgentDefinition def = new AgentDefinition();
    def.setId(id);
    def.setName(id);
    def.setDescription("stored");
    def.setType(AgentDefinitionType.EXECUTION);
    services("alice").getAgentDefinitionService().createAgentDefinition(def);

    AgentDefinitionService bob = services("bob").getAgentDefinitionService();
    AgentDefinition stored = bob.findAgentDefinitionById(id);
    assertEquals("stored", stored.getDescription());
    assertEquals(AgentDefinitionType.EXECUTION, stored.getType());
    assertEquals("true", stored.getIsHAAware());
    assertNull(bob.findAgentDefinitionById("NO" + id));

    stored.setDescription("changed");
    bob.updateAgentDefinition(stored);
    AgentDefinitionService alice = services("alice").getAgentDefinitionService();
    assertEquals("changed", alice.findAgentDefinitionById(id).getDescription());
    alice.removeAgentDefinition(id);
  }

  /** An application type reads back anew by name, an unknown id finds nothing; a second type of the same name (any case) is refused. */
  @Test
  public void applicationTypeReadsBackAndRefusesItsNameTwice() throws Exception {
    String name = "StoreType" + UUID.randomUUID().toString().replace("-", "");
    ApplicationType type = new ApplicationType();
    type.setName(name);
    type.setDisplayName("Store type");
    String id = services("alice").getApplicationTypesService().createApplicationType(type);

    ApplicationTypesService types = services("bob").getApplicationTypesService();
    types.clearApplicationTypesCache(); // the service keeps a cache of its own; read the store
    ApplicationType stored = types.findApplicationTypeByName(name);
    assertEquals(id, stored.getId());
    assertEquals(name.toLowerCase(), stored.getName());
    assertEquals("Store type", stored.getDisplayName());
    assertNull(types.findApplicationTypeById("no-" + id));

    ApplicationType again = new ApplicationType();
    again.setName(name.toUpperCase());
    try {
      types.createApplicationType(again);
      fail("a second type named " + name + " was stored");
    } catch (PersistenceException e) {
      assertEquals(PersistenceException.REASON_CODE.DUPLICATE, e.getReasonCode());
    }
    types.removeApplicationType(name.toLowerCase());
  }
}

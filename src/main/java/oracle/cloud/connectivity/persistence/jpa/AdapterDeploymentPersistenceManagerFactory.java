package oracle.cloud.connectivity.persistence.jpa;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import oracle.cloud.connectivity.persistence.CloudConnectivityDAOFactory;

/**
 * Builds persistence managers for adapter deployments. Without an EntityManager they use the
 * resource-local unit of META-INF/persistence.xml, an H2 database in the data folder.
 */
public class AdapterDeploymentPersistenceManagerFactory {
  public static final String PERSISTENCE_UNIT = "AdapterDeploymentPU";

  /**
   * Shared by every manager; built on first use.
   */
  private static EntityManagerFactory entityManagerFactory;

  public AdapterDeploymentPersistenceManagerFactory() {
  }

  /**
   * @throws javax.persistence.PersistenceException when the unit cannot be loaded
   */
  public AdapterDeploymentPersistenceManager createNonJTAPersistenceManager() {
    return new AdapterDeploymentPersistenceManager(getEntityManagerFactory(), null);
  }

  public AdapterDeploymentPersistenceManager createNonJTAPersistenceManager(EntityManager entityManager) {
    return new AdapterDeploymentPersistenceManager(null, entityManager);
  }

  private static synchronized EntityManagerFactory getEntityManagerFactory() {
    if (entityManagerFactory == null) {
      File database = new File(CloudConnectivityDAOFactory.getDataFolder(), "adapter-deployments");
      Map<String, String> properties = new HashMap<String, String>();
      properties.put("javax.persistence.jdbc.url", "jdbc:h2:file:" + database.getAbsolutePath());
      EntityManagerFactory factory = Persistence.createEntityManagerFactory(PERSISTENCE_UNIT, properties);
      // Connect now, so that a unit that cannot be loaded fails here rather than on first use.
      factory.createEntityManager().close();
      entityManagerFactory = factory;
    }
    return entityManagerFactory;
  }
}

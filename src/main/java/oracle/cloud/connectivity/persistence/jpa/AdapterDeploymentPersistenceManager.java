package oracle.cloud.connectivity.persistence.jpa;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.TypedQuery;

import oracle.cloud.connectivity.persistence.PersistenceException;

/**
 * Reads and writes adapter deployments through JPA with resource-local transactions. With an
 * EntityManager handed in, every operation uses it and leaves it open; otherwise each operation
 * opens and closes its own EntityManager of the factory.
 */
public class AdapterDeploymentPersistenceManager {
  private final EntityManagerFactory entityManagerFactory;
  private final EntityManager entityManager;

  AdapterDeploymentPersistenceManager(EntityManagerFactory entityManagerFactory, EntityManager entityManager) {
    this.entityManagerFactory = entityManagerFactory;
    this.entityManager = entityManager;
  }

  /**
   * @return the active deployment of the artifact, or null when there is none
   */
  public AdapterDeploymentDAOImpl findActiveDeployment(String artifactID) throws PersistenceException {
    List<AdapterDeploymentDAOImpl> found =
      select("d.artifactID = :artifactID AND d.active = :active", "artifactID", artifactID, "active",
             Short.valueOf((short)1));
    return found.isEmpty() ? null : found.get(0);
  }

  /**
   * @return the deployment of the artifact with this version, or null when there is none
   */
  public AdapterDeploymentDAOImpl findAdapterByVersion(String artifactID, String version) throws PersistenceException {
    List<AdapterDeploymentDAOImpl> found =
      select("d.artifactID = :artifactID AND d.version = :version", "artifactID", artifactID, "version", version);
    return found.isEmpty() ? null : found.get(0);
  }

  /**
   * @return a new list of every deployment of the artifact
   */
  public List<AdapterDeploymentDAOImpl> findDeploymentsByArtifactID(String artifactID) throws PersistenceException {
    return select("d.artifactID = :artifactID", "artifactID", artifactID);
  }

  /**
   * @return a new list of every deployment
   */
  public List<AdapterDeploymentDAOImpl> getAdapterDeployments() throws PersistenceException {
    return select(null);
  }

  /**
   * Stores a new deployment with its dependencies.
   */
  public void createAdapterDeployment(AdapterDeploymentDAOImpl deployment) throws PersistenceException {
    inTransaction(deployment, em -> em.persist(deployment));
  }

  /**
   * Stores the changes of a deployment read earlier; dependencies no longer in its list are deleted.
   */
  public void updateAdapterDeployment(AdapterDeploymentDAOImpl deployment) throws PersistenceException {
    inTransaction(deployment, em -> em.merge(deployment));
  }

  /**
   * Deletes a deployment read earlier, with its dependencies.
   */
  public void deleteAdapterDeployment(AdapterDeploymentDAOImpl deployment) throws PersistenceException {
    inTransaction(deployment, em -> {
      AdapterDeploymentDAOImpl stored = em.find(AdapterDeploymentDAOImpl.class, deployment.getId());
      if (stored != null) {
        em.remove(stored);
      }
    });
  }

  /**
   * Runs the work on the deployment in one transaction, rolled back when the work fails.
   */
  private void inTransaction(AdapterDeploymentDAOImpl deployment, Consumer<EntityManager> work)
    throws PersistenceException {
    EntityManager em = open();
    try {
      em.getTransaction().begin();
      work.accept(em);
      em.getTransaction().commit();
    } catch (RuntimeException e) {
      if (em.getTransaction().isActive()) {
        em.getTransaction().rollback();
      }
      throw new PersistenceException(deployment, PersistenceException.REASON_CODE.UNKOWN, e.getMessage(), e);
    } finally {
      close(em);
    }
  }

  /**
   * Runs a query on the deployments with the given condition (none selects all) and named
   * parameters given as name, value pairs.
   */
  private List<AdapterDeploymentDAOImpl> select(String condition, Object... parameters) throws PersistenceException {
    EntityManager em = open();
    try {
      String jpql = "SELECT d FROM AdapterDeploymentDAOImpl d" + (condition != null ? " WHERE " + condition : "");
      TypedQuery<AdapterDeploymentDAOImpl> query = em.createQuery(jpql, AdapterDeploymentDAOImpl.class);
      for (int i = 0; i < parameters.length; i += 2) {
        query.setParameter((String)parameters[i], parameters[i + 1]);
      }
      return new ArrayList<AdapterDeploymentDAOImpl>(query.getResultList());
    } catch (RuntimeException e) {
      throw new PersistenceException(null, PersistenceException.REASON_CODE.UNKOWN, e.getMessage(), e);
    } finally {
      close(em);
    }
  }

  private EntityManager open() {
    return entityManager != null ? entityManager : entityManagerFactory.createEntityManager();
  }

  private void close(EntityManager em) {
    if (em != entityManager) {
      em.close();
    }
  }
}

/*
 * Manages agent definitions by passing storage, locking and audit lookups to an
 * AgentDefinitionDAO, and side effects such as AQ/OMCS artifacts, MDS registration, instance
 * counts and status checks to AgentUtil. Each constructor gets the DAO either from a factory
 * passed in or by creating a factory class by name, taken from the thread's service context or the
 * default. Create, remove and update change the caller's definition or outside artifacts around
 * the single DAO call, in a fixed order. The lock and audit methods forward directly to the DAO.
 */
package oracle.cloud.connectivity.services;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import oracle.cloud.connectivity.AgentDefinition;
import oracle.cloud.connectivity.AgentDefinitionType;
import oracle.cloud.connectivity.AgentTransporterServiceType;
import oracle.cloud.connectivity.AuditInfo;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.LockInfo;
import oracle.cloud.connectivity.persistence.AgentDefinitionDAO;
import oracle.cloud.connectivity.persistence.CloudConnectivityDAOFactory;
import oracle.cloud.connectivity.persistence.PersistenceException;
import oracle.cloud.connectivity.services.util.AgentUtil;

/**
 * Implementation of the Public API for Processing AgentDefinition
 */
public class AgentDefinitionServiceImpl implements AgentDefinitionService {
  /**
   * Set once by whichever constructor ran; every persistence, lock and audit call in this class
   * goes through it.
   */
  private AgentDefinitionDAO agentDao;

  /**
   * Static, so all instances share one logger. A constructor run without a service context leaves
   * whatever logger an earlier instance set in place.
   */
  private static Logger logger;

  /**
   * Creates the service using the DAO of the given factory.
   */
  public AgentDefinitionServiceImpl(CloudConnectivityDAOFactory factory) {
    // The caller supplies the factory, so no class is loaded by name and this constructor cannot
    // throw ConnectivityServiceException.
    agentDao = factory.getAgentDefinitionDAO();

    ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
    initLogger(serviceContext);
  }

  /**
   * persistenceFactory must be the fully qualified name of a CloudConnectivityDAOFactory subclass
   * with an accessible no-argument constructor.
   */
  public AgentDefinitionServiceImpl(String persistenceFactory) throws ConnectivityServiceException {
    initDAO(persistenceFactory);

    ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
    initLogger(serviceContext);
  }

  /**
   * A missing context and a context with no factory name both fall back to
   * CloudConnectivityDAOFactory.DEFAULT_FACTORY.
   */
  public AgentDefinitionServiceImpl() throws ConnectivityServiceException {
    ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
    String persistenceFactory = (serviceContext != null ? serviceContext.getPersistenceFactory() : null);
    if (persistenceFactory == null) {
      persistenceFactory = CloudConnectivityDAOFactory.DEFAULT_FACTORY;
    }

    initDAO(persistenceFactory);
    initLogger(serviceContext);
  }

  /**
   * Any failure is wrapped in a ConnectivityServiceException carrying the same message and cause:
   * an unknown class, a failed instantiation, a class that is not a CloudConnectivityDAOFactory,
   * or an error from the factory's getter.
   */
  private void initDAO(String factoryClassname) throws ConnectivityServiceException {
    try {
      Class factoryClass = Class.forName(factoryClassname);
      CloudConnectivityDAOFactory daoFactory =
        (CloudConnectivityDAOFactory)factoryClass.newInstance();

      agentDao = daoFactory.getAgentDefinitionDAO();
    } catch (Exception e) {
      throw new ConnectivityServiceException(e.getMessage(), e);
    }
  }

  /**
   * The context's logger is preferred. The class-named logger is used only when no logger is set
   * after that step.
   */
  private void initLogger(ConnectivityServiceContext serviceContext) {
    if (serviceContext != null) {
      logger = serviceContext.getLogger();
    }
    if (logger == null) {
      logger = Logger.getLogger(AgentDefinitionServiceImpl.class.getName());
    }
  }

  @Override
  public AgentDefinition findAgentDefinitionById(String agentId) throws PersistenceException {
    // The result is whatever the DAO returns. The remove and update methods here treat a null
    // result as "not found".
    return agentDao.getAgentDefinition(agentId);
  }

  @Override
  public List<AgentDefinition> findAllAgentDefinition() throws PersistenceException {
    return agentDao.getAllAgentDefinitions();
  }

  /**
   * Example: on external compute with A (CONNECTIVITY, 2 instances), B (CONNECTIVITY, 0 instances)
   * and C (EXECUTION), the result is [A]. Otherwise each of A, B and C is kept only if its status
   * check passes, whatever its type.
   */
  @Override
  public List<AgentDefinition> findAllAvailableAgentDefinition() throws PersistenceException {
    // Get all agent definitions

    List<AgentDefinition> definitions = findAllAgentDefinition();
    // A fresh list is returned, so the caller gets an empty list rather than null when the DAO
    // returns null.
    List<AgentDefinition> availableDefinitions = new ArrayList<AgentDefinition>();
    if (AgentUtil.isExternalCompute()) {
      if (definitions != null) {
        for (AgentDefinition def : definitions) {
          // On external compute only CONNECTIVITY definitions can qualify, so other types are
          // never returned on this branch.
          if (def.getType().equals(AgentDefinitionType.CONNECTIVITY)) {
            // Get count of instances for the current definition
            int count = AgentUtil.getAgentInstancesCount(null, def.getId());
            if (count > 0)
              availableDefinitions.add(def);
          }
        }
      }
    } else {
      if (definitions != null) {
        for (AgentDefinition def : definitions) {
          // Availability here depends only on the definition id, not on its type or instance
          // count.
          boolean isAvailable = AgentUtil.isAgentDefinitionStatusAvailable(def.getId());
          if (isAvailable) {
            availableDefinitions.add(def);
          }
        }
      }
    }

    return availableDefinitions;
  }

  /**
   * Steps run in order: default the type, create AQ artifacts, set the transporter, register in
   * MDS, set HA, then insert. The caller's agentDef object is changed in place before it is
   * persisted.
   */
  @Override
  public String createAgentDefinition(AgentDefinition agentDef) throws PersistenceException {
    try {
      // A definition with no type therefore takes the CONNECTIVITY branch below and gets AQ
      // artifacts.
      if (null == agentDef.getType()) {
        // Default the agent type value to connectivity
        agentDef.setType(AgentDefinitionType.CONNECTIVITY);
      }

      // Connectivity definitions need the AQ artifacts.
      if (agentDef.getType().equals(AgentDefinitionType.CONNECTIVITY)) {
        // The artifacts are named from the upper-cased id, for example "grp1" becomes "GRP1".
        // removeAgentDefinition upper-cases the same way, so its delete targets the same
        // artifacts.
        AgentUtil.createAqAgentArtifacts(null, null, agentDef.getId().toUpperCase());

        // Also set the transporter type attribute to AQ
        agentDef.setTransporterServiceType(AgentTransporterServiceType.AQ);

        // Register the agent with mds
        AgentUtil.updateMDS(agentDef.getId(), AgentTransporterServiceType.AQ.name());
      }

      // Set isHAAware to true. All agent definitions are HA
      agentDef.setIsHAAware(Boolean.TRUE.toString());

      // Returns the id produced by the DAO.
      return agentDao.createAgentDefinition(agentDef);
    } catch (ConnectivityServiceException e) {
      // The interface declares only PersistenceException, so helper failures are rewrapped with
      // reason UNKOWN, keeping the message and cause.
      throw new PersistenceException(null, PersistenceException.REASON_CODE.UNKOWN, e.getMessage(), e);
    }
  }

  /**
   * A null lock group selects the DAO removal overload without a lock group.
   */
  @Override
  public void removeAgentDefinition(String id) throws PersistenceException {
    removeAgentDefinition(id, null);
  }

  /**
   * A missing definition is a silent no-op. Types other than CONNECTIVITY and EXECUTION also
   * remove nothing. For connectivity, the order is emptiness check, artifact deletion, DAO
   * removal, then MDS removal.
   */
  @Override
  public void removeAgentDefinition(String id, String lockGroupId) throws PersistenceException {
    try {
      AgentDefinition agentDef = findAgentDefinitionById(id);
      if (agentDef != null) {
        // For connectivity definitions, check if it is an empty AgentDefinition before deleting
        if (agentDef.getType().equals(AgentDefinitionType.CONNECTIVITY)) {
          // Agent group deletion is allowed when there are
          // no instances in the group
          if (!AgentUtil.canDeleteAgentGroup(null, id)) {
            // Thrown inside the try block, so the caller receives it as a PersistenceException
            // from the catch below.
            throw new ConnectivityServiceException("Unable to perform deletion of a non-empty Agent group. Agent group must be empty for it to be deleted.");
          }

          // Default the transporter type to OMCS when it is not set
          AgentTransporterServiceType transporterType =
            agentDef.getTransporterServiceType() == null ? AgentTransporterServiceType.OMCS :
            agentDef.getTransporterServiceType();

          // A null transporter counts as OMCS. OMCS and AQ each choose their own artifact delete
          // call, both keyed by the upper-cased id.
          if (transporterType == AgentTransporterServiceType.OMCS) {
            AgentUtil.deleteOmcsAgentArtifacts(null, null, id.toUpperCase());
          }

          // If aq, delete the aq artifacts
          if (transporterType == AgentTransporterServiceType.AQ) {
            AgentUtil.deleteAqAgentArtifacts(null, null, id.toUpperCase());
          }

          // Null and empty lock group ids are treated alike.
          if (lockGroupId != null && !lockGroupId.isEmpty()) {
            agentDao.removeAgentDefinition(id, lockGroupId);
          } else {
            agentDao.removeAgentDefinition(id);
          }
          // Only connectivity definitions leave MDS, matching createAgentDefinition, which
          // registers only connectivity definitions.
          AgentUtil.removeFromMDS(id);
        } else if (agentDef.getType().equals(AgentDefinitionType.EXECUTION)) {
          // Execution agent definitions are removed without artifact cleanup

          if (lockGroupId != null && !lockGroupId.isEmpty()) {
            agentDao.removeAgentDefinition(id, lockGroupId);
          } else {
            agentDao.removeAgentDefinition(id);
          }
        }
      }
    } catch (ConnectivityServiceException e) {
      throw new PersistenceException(null, PersistenceException.REASON_CODE.UNKOWN, e.getMessage(), e);
    }
  }

  /**
   * Missing fields are copied from the stored definition before the update, so a partial
   * definition does not clear them. For example, a null transporter and an empty isHAAware lead to
   * one lookup that fills both. If no stored copy exists, both fields go to the DAO unchanged.
   */
  @Override
  public void updateAgentDefinition(AgentDefinition agentDef) throws PersistenceException {

    // Set the transport-type value if it has not been set
    AgentDefinition existingAgentDef = null;
    if (agentDef.getTransporterServiceType() == null) {
      existingAgentDef = findAgentDefinitionById(agentDef.getId());
      if ( existingAgentDef != null ) {
        agentDef.setTransporterServiceType(existingAgentDef.getTransporterServiceType());
      }
    }
    
    // Take isHAAware from the stored definition if it is not defined
    if ( agentDef.getIsHAAware() == null || agentDef.getIsHAAware().isEmpty() ) {
      // This reuse only applies when the first lookup found something. If the first lookup
      // returned null, a second lookup is made here.
      if (existingAgentDef == null) { // for efficiency
        existingAgentDef = findAgentDefinitionById(agentDef.getId());
      }
      if (existingAgentDef != null) {
        agentDef.setIsHAAware(existingAgentDef.getIsHAAware());
      }
    }
    
    agentDao.updateAgentDefinition(agentDef);
  }

  @Override
  @Deprecated
  public AuditInfo getAuditInfo(String id) throws ConnectivityServiceException {
    // Always returns null; getInstanceAuditInfo reads the audit data from the DAO.
    return null;
  }
  
  @Override
  public AuditInfo getInstanceAuditInfo(String id) throws ConnectivityServiceException {
    try {
      // Converts PersistenceException into ConnectivityServiceException, the reverse of the
      // wrapping in create and remove.
      return agentDao.getAuditInfo(id);
    } catch (PersistenceException e) {
      throw new ConnectivityServiceException(e.getMessage(), e);
    }
  }

  /**
   * This and the following lock methods forward directly to the DAO; all locking rules live there.
   */
  @Override
  public void unlockAllSessions() throws PersistenceException, ConnectivityServiceException {
    agentDao.unlockAllSessions();
  }

  @Override
  public Date getInstanceLockedDate(String id) throws PersistenceException, ConnectivityServiceException {
    return agentDao.getLockedDate(id);
  }

  @Override
  public boolean isInstanceLocked(String id) throws PersistenceException, ConnectivityServiceException {
    return agentDao.isLocked(id);
  }

  @Override
  public void lockInstance(String id) throws PersistenceException, ConnectivityServiceException {
    agentDao.lock(id);
  }

  @Override
  public String getInstanceLockedBy(String id) throws PersistenceException, ConnectivityServiceException {
    return agentDao.lockedBy(id);
  }

  @Override
  public void unlockInstance(String id) throws PersistenceException, ConnectivityServiceException {
    agentDao.unlock(id);
  }

  @Override
  public void unlockAllInstances() throws PersistenceException, ConnectivityServiceException {
    agentDao.unlockAllInstances();
  }

  @Override
  public LockInfo getInstanceLockInfo(String id) throws PersistenceException, ConnectivityServiceException {
    return agentDao.getLockInfo(id);
  }

  @Override
  public String getAgentVersion(String agentDefinitionId) throws PersistenceException,
                                                                 ConnectivityServiceException {
    // The version comes from AgentUtil, not from the DAO.
    return AgentUtil.getAgentVersion(agentDefinitionId);
  }

}

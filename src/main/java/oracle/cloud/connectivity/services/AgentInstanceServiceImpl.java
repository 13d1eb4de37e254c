/*
 * Manages agent instances, sending storage, locks and audit reads to an AgentInstanceDAO chosen as
 * in the definition service. Creating an instance starts agent monitoring after the DAO insert.
 * Deleting one first asks the monitoring API for the instance's health and refuses if it is
 * running. The delete then checks whether this is the last instance of a connectivity definition,
 * deletes the row, and in that case destroys the CPI SaaS agent. Monitoring metrics come from
 * classes loaded by name at runtime, so this class has no compile-time dependency on that API.
 */
package oracle.cloud.connectivity.services;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.cloud.connectivity.AgentDefinition;
import oracle.cloud.connectivity.AgentDefinitionType;
import oracle.cloud.connectivity.AgentInstance;
import oracle.cloud.connectivity.AuditInfo;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.LockInfo;
import oracle.cloud.connectivity.persistence.AgentInstanceDAO;
import oracle.cloud.connectivity.persistence.CloudConnectivityDAOFactory;
import oracle.cloud.connectivity.persistence.PersistenceException;
import oracle.cloud.connectivity.services.util.AgentUtil;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;

/**
 * This class provides the default implementation of the AgentInstanceService
 */
public class AgentInstanceServiceImpl implements AgentInstanceService {

  /**
   * Set once by the constructor; all DAO-backed methods use it.
   */
  private AgentInstanceDAO dao;

  /**
   * Creates the service using the DAO of the given factory.
   */
  public AgentInstanceServiceImpl(CloudConnectivityDAOFactory factory) {
    // This constructor never reads the service context.
    this.dao = factory.getAgentInstanceDAO();
  }

  /**
   * persistenceFactory is the class name of a CloudConnectivityDAOFactory with an accessible
   * no-argument constructor.
   */
  public AgentInstanceServiceImpl(String persistenceFactory) throws ConnectivityServiceException {
    initDAO(persistenceFactory);
    ConnectivityServiceContextHolder.getContext();
  }

  /**
   * Falls back to DEFAULT_FACTORY when there is no context or the context names no factory.
   */
  public AgentInstanceServiceImpl() throws ConnectivityServiceException {
    ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
    String persistenceFactory = (serviceContext != null ? serviceContext.getPersistenceFactory() : null);
    if (persistenceFactory == null) {
      persistenceFactory = CloudConnectivityDAOFactory.DEFAULT_FACTORY;
    }

    initDAO(persistenceFactory);
  }

  /**
   * Failures while loading, instantiating or casting the factory, or getting the DAO, are wrapped
   * in ConnectivityServiceException with the original message and cause.
   */
  private void initDAO(String factoryClassname) throws ConnectivityServiceException {
    try {
      Class factoryClass = Class.forName(factoryClassname);
      CloudConnectivityDAOFactory daoFactory =
        (CloudConnectivityDAOFactory)factoryClass.newInstance();

      dao = daoFactory.getAgentInstanceDAO();
    } catch (Exception e) {
      throw new ConnectivityServiceException(e.getMessage(), e);
    }
  }

  @Override
  public AgentInstance findAgentInstanceById(String id) throws PersistenceException,
                                                               ConnectivityServiceException {
    return dao.getAgentInstanceById(id);
  }

  @Override
  public List<AgentInstance> findAllAgentInstanceByAgentDefinitionId(String id) throws PersistenceException,
                                                                                      ConnectivityServiceException {
    return dao.getInstancesByAgentDefinition(id);
  }

  /**
   * Monitoring is started only if the DAO insert returns normally; an exception from the DAO skips
   * it.
   */
  @Override
  public String createAgentInstance(AgentInstance instance) throws PersistenceException,
                                                                   ConnectivityServiceException {
    ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();

    // Set the current service context again before calling the DAO
    ConnectivityServiceContextHolder.setContext(serviceContext);
    String returnString = dao.createAgentInstance(instance);

    // Start agent monitoring life cycle thread if necessary
    AgentUtil.startAgentMonitoringLifeCycle();
    return returnString;
  }

  /**
   * The instance count is read before the delete, so a count of 1 means this instance is the last.
   * For example, a group with 2 instances keeps its agent, while a group with 1 has it destroyed
   * after the row is gone. getMonitoringMetrics throws for an unknown id, so an unknown instance
   * never reaches the delete.
   */
  @Override
  public void deleteAgentInstance(String id) throws PersistenceException,
                                                    ConnectivityServiceException {

    // Check if the instance is running
    // if it is running, then an exception must be thrown.
    Map<String, String> responseMap = getMonitoringMetrics(id);
    // Only the exact value "ACTIVE" blocks deletion. A missing key or any other status lets it
    // proceed. The error carries code "AGENT-ACTIVE".
    if ("ACTIVE".equals(responseMap.get("healthStatus"))) {
      ErrorDetail errorDetail =
        new ErrorDetail(MessageFormat
                        .format("Agent instance {0} cannot be deleted because it is currently running.",
                                id), "AGENT-ACTIVE");
      throw new ConnectivityServiceException(errorDetail);
    }

    // If this is the last instance of a connectivity agent definition (agent group),
    // the CPI SaaS agent artifacts are destroyed after the instance is deleted.

    AgentInstance agentInstance = findAgentInstanceById(id);
    AgentDefinition agentDefinition =
      AgentUtil.getAgentDefinition(agentInstance.getAgentDefinition());
    // Stays false for an unknown definition, a null type or a non-connectivity type.
    boolean shouldStopListeners = false;
    if (agentDefinition != null && agentDefinition.getType() != null) {
      if (agentDefinition.getType().equals(AgentDefinitionType.CONNECTIVITY)) {
        int agentInstanceCount = AgentUtil.getAgentInstancesCount(null, agentDefinition.getId());
        if (agentInstanceCount == 1) {
          shouldStopListeners = true;
        }
      }
    }


    // The CPI SaaS agent is destroyed only after this delete returns normally.
    dao.deleteAgentInstance(id);

    if (shouldStopListeners) {
      AgentUtil.destroyCpiSaasAgent(agentDefinition.getId());
    }
  }

  /**
   * Unlike create, an update starts no monitoring.
   */
  @Override
  public void updateAgentInstance(AgentInstance instance) throws PersistenceException,
                                                                 ConnectivityServiceException {

    ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();

    // Set the current service context again before calling the DAO
    ConnectivityServiceContextHolder.setContext(serviceContext);
    dao.updateAgentInstance(instance);
  }

  /**
   * This and the following lock methods forward directly to the DAO.
   */
  @Override
  public void unlockAllSessions() throws PersistenceException, ConnectivityServiceException {
    dao.unlockAllSessions();
  }

  @Override
  public Date getInstanceLockedDate(String id) throws PersistenceException, ConnectivityServiceException {
    return dao.getLockedDate(id);
  }

  @Override
  public boolean isInstanceLocked(String id) throws PersistenceException, ConnectivityServiceException {
    return dao.isLocked(id);
  }

  @Override
  public void lockInstance(String id) throws PersistenceException, ConnectivityServiceException {
    dao.lock(id);
  }

  @Override
  public String getInstanceLockedBy(String id) throws PersistenceException, ConnectivityServiceException {
    return dao.lockedBy(id);
  }

  @Override
  public void unlockInstance(String id) throws PersistenceException, ConnectivityServiceException {
    dao.unlock(id);
  }

  @Override
  public void unlockAllInstances() throws PersistenceException, ConnectivityServiceException {
    dao.unlockAllInstances();
  }

  /**
   * Forwarded to the DAO without any filtering by definition.
   */
  @Override
  public boolean hasAgentInstances() throws PersistenceException, ConnectivityServiceException {
    return dao.hasAgentInstances();
  }

  @Override
  public LockInfo getInstanceLockInfo(String id) throws PersistenceException, ConnectivityServiceException {
    return dao.getLockInfo(id);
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
      // Persistence failures reach the caller as ConnectivityServiceException.
      return dao.getAuditInfo(id);
    } catch (PersistenceException e) {
      throw new ConnectivityServiceException(e.getMessage(), e);
    }
  }

  /**
   * This method is responsible for returning monitoring metrics for the agent using reflection.
   * @param agentInstanceId the agent instance id 
   * 
   * @return the response map
   * 
   * @throws ConnectivityServiceException
   */
  @Override
  public Map<String, String> getMonitoringMetrics(String agentInstanceId) throws ConnectivityServiceException {
    // The monitoring API is reached by reflection in three steps: the static getInstance() gives a
    // factory, createAgentStatusProvider() on that factory gives a provider, and
    // getMonitoringMetricsByAgent(Map) is called on the provider. Any failure is wrapped in
    // ConnectivityServiceException with that exception's message, including a missing class, a
    // missing method, an unknown instance or an exception thrown inside an invoked method.
    Map<String, String> responseMap = null;
    try {
      Class classObj = Class.forName("oracle.cloud.cpi.agent.monitor.api.AgentStatusFactory");
      // getDeclaredMethod only finds methods declared by this exact class, not inherited ones.
      // Invoking with a null target requires getInstance to be static.
      Method getInstanceMethod = classObj.getDeclaredMethod("getInstance", new Class[] {  });
      Object factoryObj = getInstanceMethod.invoke(null, new Object[] {  });
      Method createAgentStatusProviderMethod =
        classObj.getDeclaredMethod("createAgentStatusProvider", new Class[] {  });
      Object statusProviderObj =
        createAgentStatusProviderMethod.invoke(factoryObj, new Object[] {  });

      // Get the agent definition id for the agent instance id.
      // First get the agent instance given its id. Agent definition will be in it.
      AgentInstance agentInstance = findAgentInstanceById(agentInstanceId);
      if (agentInstance == null) {
        // Thrown as a plain Exception so the catch below rewraps it like any other failure.
        throw new Exception("Agent instance " + agentInstanceId + " does not exist.");
      }
      String agentDefinitionId = agentInstance.getAgentDefinition();

      // Construct the request map
      Map<String, String> requestMap = new HashMap<String, String>();
      requestMap.put("agentInstanceId", agentInstanceId);
      // The agent group id sent is the instance's agent definition id.
      requestMap.put("agentGroupId", agentDefinitionId);

      // The method is looked up on the provider's runtime class, so it must be declared by that
      // concrete class itself.
      Method getMonitoringMetricsByAgentMethod =
        statusProviderObj.getClass().getDeclaredMethod("getMonitoringMetricsByAgent",
                                                       new Class[] { Map.class });
      // The unchecked cast does not verify key or value types; whatever map the provider returns
      // is passed back as is.
      responseMap =
          (Map<String, String>)getMonitoringMetricsByAgentMethod.invoke(statusProviderObj, new Object[] { requestMap });
    } catch (Exception e) {
      throw new ConnectivityServiceException(e.getMessage(), e);
    }
    return responseMap;
  }
}

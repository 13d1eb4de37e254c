/*
 * Declares the operations for storing and querying application instances by id or by instance
 * code. It also covers per-instance locking, audit info, an attachment cache, security-policy
 * property lookups and reading WSDL entries from zip content. It extends Auditable and Lockable.
 * Every method that declares PersistenceException also declares ConnectivityServiceException. The
 * cache, policy-property and zip methods declare only ConnectivityServiceException, or nothing at
 * all.
 */
package oracle.cloud.connectivity.services;

import java.util.Date;
import java.util.List;
import java.util.Map;

import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.Attachment;
import oracle.cloud.connectivity.IntegrationRole;
import oracle.cloud.connectivity.LockInfo;
import oracle.cloud.connectivity.SecuredAuditInfo;
import oracle.cloud.connectivity.SecurityPolicy;
import oracle.cloud.connectivity.persistence.PersistenceException;
import oracle.tip.tools.ide.adapters.cloud.api.connection.PropertyDefinition;

public abstract interface ApplicationInstancesService extends Auditable, Lockable
{
  /**
   * A shared string constant that every implementor and caller sees through the interface; the key
   * parameters of getCachedAttachment and setCachedAttachment are also plain strings.
   */
  public static final String ATTACHMENT_CACHE_KEY = "attachmentCacheKey";

  /**
   * Looks up by instance code rather than by id; the overload differs only by the withDetails
   * flag, so the signature leaves it to each implementation what the one-argument form loads.
   */
  public abstract ApplicationInstance findApplicationInstanceByInstanceCode(String instanceCode)
    throws PersistenceException, ConnectivityServiceException;
  public abstract ApplicationInstance findApplicationInstanceByInstanceCode(String instanceCode, boolean withDetails)
    throws PersistenceException, ConnectivityServiceException;

  public abstract ApplicationInstance findApplicationInstanceById(String id)
    throws PersistenceException, ConnectivityServiceException;
  public abstract ApplicationInstance findApplicationInstanceById(String id, boolean withDetails)
    throws PersistenceException, ConnectivityServiceException;

  public abstract List<ApplicationInstance> findAllApplicationInstances()
    throws PersistenceException, ConnectivityServiceException;

  /**
   * A second listing method beside findAllApplicationInstances; both return the same element type,
   * so the type alone does not tell callers which fields a lite result fills.
   */
  public abstract List<ApplicationInstance> findAllApplicationInstancesLiteObject()
    throws PersistenceException, ConnectivityServiceException;

  public abstract List<ApplicationInstance> findAllApplicationInstancesByAppId(String appId)
    throws PersistenceException, ConnectivityServiceException;

  public abstract List<ApplicationInstance> findApplicationInstancesByStatus(String status)
    throws PersistenceException, ConnectivityServiceException;

  /**
   * Takes the same query string and named-parameter map as findApplicationInstancesByQuery, so a
   * caller can count first and then page through slices with startIndex and maxResults.
   */
  public abstract Integer getApplicationInstancesCount(String query, Map<String, Object> parameters)
	    throws PersistenceException, ConnectivityServiceException;
  
  public abstract List<ApplicationInstance> findApplicationInstancesByQuery(String query, int startIndex, int maxResults,Map<String, Object> parameters)
    throws PersistenceException, ConnectivityServiceException;

  public abstract String createApplicationInstance(ApplicationInstance applicationInstance)
    throws PersistenceException, ConnectivityServiceException;

  public abstract String cloneApplicationInstance(ApplicationInstance applicationInstance)
    throws PersistenceException, ConnectivityServiceException;

  /**
   * Marked deprecated; the deleteApplicationInstanceByCode overloads remove by instance code
   * instead.
   */
  @Deprecated
  public abstract void deleteApplicationInstance(String id)
    throws PersistenceException, ConnectivityServiceException;

  public abstract void updateApplicationInstance(ApplicationInstance applicationInstance)
    throws PersistenceException, ConnectivityServiceException;

  public abstract void unlockAllSessions()
    throws PersistenceException, ConnectivityServiceException;

  /**
   * Lock state is read and changed by instance code here and in the methods below, while
   * unlockAllInstances and unlockAllSessions take no code at all.
   */
  public abstract Date getInstanceLockedDate(String instanceCode)
    throws PersistenceException, ConnectivityServiceException;

  public abstract boolean isInstanceLocked(String instanceCode)
    throws PersistenceException, ConnectivityServiceException;

  public abstract void lockInstance(String instanceCode)
    throws PersistenceException, ConnectivityServiceException;

  public abstract String getInstanceLockedBy(String instanceCode)
    throws PersistenceException, ConnectivityServiceException;

  public abstract void unlockInstance(String instanceCode)
    throws PersistenceException, ConnectivityServiceException;

  public abstract void deleteApplicationInstanceByCode(String instanceCode)
    throws PersistenceException, ConnectivityServiceException;

  public abstract void deleteApplicationInstanceByCode(String instanceCode, String userName)
    throws PersistenceException, ConnectivityServiceException;

  public abstract void unlockAllInstances()
    throws PersistenceException, ConnectivityServiceException;

  public abstract boolean hasApplicationInstances()
    throws PersistenceException, ConnectivityServiceException;

  public abstract LockInfo getInstanceLockInfo(String instanceCode)
    throws PersistenceException, ConnectivityServiceException;

  public abstract SecuredAuditInfo getInstanceSecuredAuditInfo(String instanceCode)
    throws PersistenceException, ConnectivityServiceException;

  /**
   * The getter can throw ConnectivityServiceException, but setCachedAttachment declares no checked
   * exception.
   */
  public abstract Attachment getCachedAttachment(String key)
    throws ConnectivityServiceException;

  public abstract void setCachedAttachment(String key, Attachment attachment);

  public abstract List<PropertyDefinition> getSecurityPolicyProperties(String applicationId, SecurityPolicy securityPolicy)
    throws ConnectivityServiceException;
  
  /**
   * Adds an IntegrationRole ahead of the same application id and policy that
   * getSecurityPolicyProperties takes.
   */
  public abstract List<PropertyDefinition> getRoleBasedSecurityPolicyProperties(IntegrationRole role, String applicationId, SecurityPolicy securityPolicy)
		    throws ConnectivityServiceException;

  /**
   * Takes only the instance code and returns an ApplicationInstance, so the caller gets the
   * instance back from the same call that updates it.
   */
  public abstract ApplicationInstance updateApplicationInstancePercentCompletionAndStatus(String instanceCode)
    throws PersistenceException, ConnectivityServiceException;

  public abstract List<String> getWsdlListFromZip(byte[] zipContent)
    throws ConnectivityServiceException;

}

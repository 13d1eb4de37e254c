package oracle.cloud.connectivity.services;

import oracle.cloud.connectivity.AuditInfo;

/**
 * Services whose objects carry audit information.
 */
public interface Auditable {

  /**
   * @param id the object id
   * @return the audit information
   * @throws ConnectivityServiceException
   * @deprecated use {@link #getInstanceAuditInfo(String)}
   */
  @Deprecated
  public AuditInfo getAuditInfo(String id) throws ConnectivityServiceException;

  /**
   * @param instanceCode the object code
   * @return the audit information
   * @throws ConnectivityServiceException
   */
  public AuditInfo getInstanceAuditInfo(String instanceCode) throws ConnectivityServiceException;
}

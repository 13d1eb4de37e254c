package oracle.cloud.connectivity.services;

import java.util.Date;

/**
 * Services whose objects can be locked for editing, addressed by id.
 */
public interface Lockable {

  @Deprecated
  public void lock(String id) throws ConnectivityServiceException;

  @Deprecated
  public boolean isLocked(String id) throws ConnectivityServiceException;

  @Deprecated
  public String lockedBy(String id) throws ConnectivityServiceException;

  @Deprecated
  public void unlock(String id) throws ConnectivityServiceException;

  @Deprecated
  public Date getLockedDate(String id) throws ConnectivityServiceException;
}

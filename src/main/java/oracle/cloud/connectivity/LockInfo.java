package oracle.cloud.connectivity;

import java.util.Date;

/**
 * The edit lock of a stored object: who holds it, since when, and the lock group it was taken in.
 */
public class LockInfo {

  private String lockedBy;
  private Date lockedDate;
  private String lockGroupId;

  public LockInfo() {
  }

  public String getLockedBy() {
    return lockedBy;
  }

  public void setLockedBy(String lockedBy) {
    this.lockedBy = lockedBy;
  }

  public Date getLockedDate() {
    return lockedDate;
  }

  public void setLockedDate(Date lockedDate) {
    this.lockedDate = lockedDate;
  }

  public String getLockGroupId() {
    return lockGroupId;
  }

  public void setLockGroupId(String lockGroupId) {
    this.lockGroupId = lockGroupId;
  }
}

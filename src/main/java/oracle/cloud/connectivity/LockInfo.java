package oracle.cloud.connectivity;

import java.util.Date;

/**
 * The edit lock of a stored object: who holds it and since when.
 */
public class LockInfo {

  private String lockedBy;
  private Date lockedDate;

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
}

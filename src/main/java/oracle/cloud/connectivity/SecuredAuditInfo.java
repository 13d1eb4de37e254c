package oracle.cloud.connectivity;

/**
 * The audit data of a connection together with its edit lock (null when it is not locked).
 */
public class SecuredAuditInfo extends AuditInfo {

  private LockInfo lockInfo;

  public SecuredAuditInfo() {
  }

  public LockInfo getLockInfo() {
    return lockInfo;
  }

  public void setLockInfo(LockInfo lockInfo) {
    this.lockInfo = lockInfo;
  }
}

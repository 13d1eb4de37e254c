package oracle.cloud.connectivity.persistence.configfwk;

import java.util.Date;
import java.util.Map;

import oracle.cloud.connectivity.AuditInfo;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.LockInfo;
import oracle.cloud.connectivity.persistence.PersistenceException;

/**
 * Edit locks and audit stamps of the objects of one DAO, each kept as a file by the object's key.
 * The user is the current user of the service context of the calling thread.
 */
abstract class ConfigFwkLockableDAO {
  private final JsonFileStore<LockInfo> locks;
  private final JsonFileStore<AuditInfo> audits;

  ConfigFwkLockableDAO(String name) {
    locks = JsonFileStore.of(name + "-locks", LockInfo.class);
    audits = JsonFileStore.of(name + "-audit", AuditInfo.class);
  }

  /**
   * @return the key the object is kept under
   */
  abstract String key(String id);

  /**
   * Takes the edit lock for the current user; fails when another user holds it.
   */
  public void lock(String id) throws PersistenceException {
    synchronized (locks) {
      String user = currentUser();
      LockInfo lockInfo = locks.read(key(id));
      if (lockInfo != null && !sameUser(lockInfo.getLockedBy(), user)) {
        throw new PersistenceException(id, PersistenceException.REASON_CODE.LOCKED,
                                       id + " is locked by " + lockInfo.getLockedBy());
      }
      lockInfo = new LockInfo();
      lockInfo.setLockedBy(user);
      lockInfo.setLockedDate(new Date());
      locks.write(key(id), lockInfo);
    }
  }

  public void unlock(String id) throws PersistenceException {
    locks.delete(key(id));
  }

  public boolean isLocked(String id) throws PersistenceException {
    return locks.read(key(id)) != null;
  }

  public String lockedBy(String id) throws PersistenceException {
    LockInfo lockInfo = locks.read(key(id));
    return lockInfo != null ? lockInfo.getLockedBy() : null;
  }

  public Date getLockedDate(String id) throws PersistenceException {
    LockInfo lockInfo = locks.read(key(id));
    return lockInfo != null ? lockInfo.getLockedDate() : null;
  }

  /**
   * @return the lock, or null when the object is not locked
   */
  public LockInfo getLockInfo(String id) throws PersistenceException {
    return locks.read(key(id));
  }

  /**
   * Releases every lock the current user holds.
   */
  public void unlockAllSessions() throws PersistenceException {
    synchronized (locks) {
      String user = currentUser();
      for (Map.Entry<String, LockInfo> entry : locks.readAll().entrySet()) {
        if (sameUser(entry.getValue().getLockedBy(), user)) {
          locks.delete(entry.getKey());
        }
      }
    }
  }

  /**
   * Releases every lock.
   */
  public void unlockAllInstances() throws PersistenceException {
    synchronized (locks) {
      for (String key : locks.readAll().keySet()) {
        locks.delete(key);
      }
    }
  }

  /**
   * @return who created and last changed the object, or null when it is not stored
   */
  public AuditInfo getAuditInfo(String id) throws PersistenceException {
    return audits.read(key(id));
  }

  /**
   * Records the current user as creator and last updater of the object.
   */
  void stampCreated(String id) throws PersistenceException {
    AuditInfo auditInfo = new AuditInfo();
    auditInfo.setCreatedBy(currentUser());
    auditInfo.setCreatedDate(new Date());
    auditInfo.setLastUpdatedBy(auditInfo.getCreatedBy());
    auditInfo.setLastUpdatedDate(auditInfo.getCreatedDate());
    audits.write(key(id), auditInfo);
  }

  /**
   * Records the current user as last updater of the object.
   */
  void stampUpdated(String id) throws PersistenceException {
    synchronized (audits) {
      AuditInfo auditInfo = audits.read(key(id));
      if (auditInfo == null) {
        auditInfo = new AuditInfo();
      }
      auditInfo.setLastUpdatedBy(currentUser());
      auditInfo.setLastUpdatedDate(new Date());
      audits.write(key(id), auditInfo);
    }
  }

  /**
   * Drops the lock and the audit stamps of a deleted object.
   */
  void removeStamps(String id) {
    locks.delete(key(id));
    audits.delete(key(id));
  }

  private static String currentUser() {
    ConnectivityServiceContext context = ConnectivityServiceContextHolder.getContext();
    return context != null ? context.getCurrentUserID() : null;
  }

  private static boolean sameUser(String user, String other) {
    return user == null ? other == null : user.equals(other);
  }
}

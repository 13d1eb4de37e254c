package oracle.cloud.connectivity.persistence;

/**
 * Checked failure of a store operation. It carries the entity (or key) concerned and a reason code.
 */
public class PersistenceException extends Exception {
  private static final long serialVersionUID = 1L;

  /**
   * Why the operation failed. UNKOWN is spelled as the callers spell it.
   */
  public enum REASON_CODE {
    NOT_FOUND,
    DUPLICATE,
    LOCKED,
    UNKOWN
  }

  private final Object entity;
  private final REASON_CODE reasonCode;

  public PersistenceException(Object entity, REASON_CODE reasonCode, String message) {
    super(message);
    this.entity = entity;
    this.reasonCode = reasonCode;
  }

  public PersistenceException(Object entity, REASON_CODE reasonCode, String message, Throwable cause) {
    super(message, cause);
    this.entity = entity;
    this.reasonCode = reasonCode;
  }

  public Object getEntity() {
    return entity;
  }

  public REASON_CODE getReasonCode() {
    return reasonCode;
  }
}

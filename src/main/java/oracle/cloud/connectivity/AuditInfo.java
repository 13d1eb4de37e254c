/*
 * Bean recording the creation and last-change user and time of a stored object, as four
 * independent fields; nothing checks that the last update comes after creation.
 */
package oracle.cloud.connectivity;

import java.util.Date;

/**
 * Who created and who last changed a stored object, and when.
 */
public class AuditInfo {

  /**
   * User ids are plain strings, and any of them may be null.
   */
  private String createdBy;
  /**
   * Date is mutable and the setter keeps the caller's reference, so changing that Date afterwards
   * changes this record.
   */
  private Date createdDate;
  private String lastUpdatedBy;
  private Date lastUpdatedDate;

  public AuditInfo() {
  }

  public String getCreatedBy() {
    return createdBy;
  }

  public void setCreatedBy(String createdBy) {
    this.createdBy = createdBy;
  }

  public Date getCreatedDate() {
    return createdDate;
  }

  public void setCreatedDate(Date createdDate) {
    this.createdDate = createdDate;
  }

  public String getLastUpdatedBy() {
    return lastUpdatedBy;
  }

  public void setLastUpdatedBy(String lastUpdatedBy) {
    this.lastUpdatedBy = lastUpdatedBy;
  }

  public Date getLastUpdatedDate() {
    return lastUpdatedDate;
  }

  public void setLastUpdatedDate(Date lastUpdatedDate) {
    this.lastUpdatedDate = lastUpdatedDate;
  }
}

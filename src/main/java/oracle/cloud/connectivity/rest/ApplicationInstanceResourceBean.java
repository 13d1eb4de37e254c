package oracle.cloud.connectivity.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An application instance kept in memory by 1.0.0/applicationInstances. applicationType is the id
 * of an application type of 1.0.0/applicationTypes.
 */
@XmlRootElement(name = "applicationInstance")
@XmlAccessorType(XmlAccessType.FIELD)
public class ApplicationInstanceResourceBean {

  private String id;

  private String applicationType;

  public ApplicationInstanceResourceBean() {
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getApplicationType() {
    return applicationType;
  }

  public void setApplicationType(String applicationType) {
    this.applicationType = applicationType;
  }
}

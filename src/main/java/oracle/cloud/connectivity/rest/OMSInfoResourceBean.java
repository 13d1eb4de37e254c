/*
 * JAXB body of the messaging-credentials answer: four optional text fields, retrievalStatus and
 * message for the outcome, userName and password for the credentials. Field access makes JAXB read
 * and write them directly, and a field left null is left out of the XML because none is marked
 * nillable.
 */
package oracle.cloud.connectivity.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of 1.0.0/OMSInfo: the credentials for the agent's messaging connection and the outcome
 * of reading them.
 */
@XmlRootElement(name = "omsInfo")
@XmlAccessorType(XmlAccessType.FIELD)
public class OMSInfoResourceBean {

  @XmlElement(required = false)
  private String retrievalStatus;
  @XmlElement(required = false)
  private String message;
  @XmlElement(required = false)
  private String userName;
  @XmlElement(required = false)
  private String password;

  public OMSInfoResourceBean() {
  }

  public String getRetrievalStatus() {
    return retrievalStatus;
  }

  public void setRetrievalStatus(String retrievalStatus) {
    this.retrievalStatus = retrievalStatus;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }
}

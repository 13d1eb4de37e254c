/*
 * REST body for an agent instance: the inherited AgentInstance fields plus registrationStatus and
 * message, which carry the result of the call. Field access makes JAXB read and write the fields
 * directly, and required = false lets a request leave either one out.
 */
package oracle.cloud.connectivity.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import oracle.cloud.connectivity.AgentInstance;

/**
 * An agent instance as read and written by 1.0.0/agentInstance, with the outcome of the call.
 */
@XmlRootElement(name = "agentInstance")
@XmlAccessorType(XmlAccessType.FIELD)
public class AgentInstanceResourceBean extends AgentInstance {

  @XmlElement(required = false)
  private String registrationStatus;
  @XmlElement(required = false)
  private String message;

  public AgentInstanceResourceBean() {
  }

  public String getRegistrationStatus() {
    return registrationStatus;
  }

  public void setRegistrationStatus(String registrationStatus) {
    this.registrationStatus = registrationStatus;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }
}

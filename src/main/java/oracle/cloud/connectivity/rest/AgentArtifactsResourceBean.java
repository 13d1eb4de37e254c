package oracle.cloud.connectivity.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One entry of the artifacts metadata listed by v1/artifacts for an agent group: the activation
 * whose artifacts the agent downloads from v1/artifacts/{activationId}.
 */
@XmlRootElement(name = "agentArtifacts")
@XmlAccessorType(XmlAccessType.FIELD)
public class AgentArtifactsResourceBean {

  private String activationId;

  private String agentGroupId;

  public AgentArtifactsResourceBean() {
  }

  public String getActivationId() {
    return activationId;
  }

  public void setActivationId(String activationId) {
    this.activationId = activationId;
  }

  public String getAgentGroupId() {
    return agentGroupId;
  }

  public void setAgentGroupId(String agentGroupId) {
    this.agentGroupId = agentGroupId;
  }
}

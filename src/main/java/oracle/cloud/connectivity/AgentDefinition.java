package oracle.cloud.connectivity;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An agent group. isHAAware holds "true" or "false". Its XML root is not "agentDefinition", the root
 * of AgentDefinitionResourceBean, so that XML read as the bean is not taken for this class.
 */
@XmlRootElement(name = "agentGroup")
public class AgentDefinition {

  private String id;
  private String name;
  private String description;
  private AgentDefinitionType type;
  private AgentDefinitionStatus status;
  private AgentTransporterServiceType transporterServiceType;
  private String isHAAware;

  public AgentDefinition() {
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public AgentDefinitionType getType() {
    return type;
  }

  public void setType(AgentDefinitionType type) {
    this.type = type;
  }

  public AgentDefinitionStatus getStatus() {
    return status;
  }

  public void setStatus(AgentDefinitionStatus status) {
    this.status = status;
  }

  public AgentTransporterServiceType getTransporterServiceType() {
    return transporterServiceType;
  }

  public void setTransporterServiceType(AgentTransporterServiceType transporterServiceType) {
    this.transporterServiceType = transporterServiceType;
  }

  public String getIsHAAware() {
    return isHAAware;
  }

  public void setIsHAAware(String isHAAware) {
    this.isHAAware = isHAAware;
  }
}

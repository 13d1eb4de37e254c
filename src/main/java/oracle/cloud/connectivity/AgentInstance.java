package oracle.cloud.connectivity;

/**
 * An agent of a group. agentDefinition is the id of the group, version the agent's version such
 * as "2.4.0-b12".
 */
public class AgentInstance {

  private String id;
  private String name;
  private String agentDefinition;
  private String version;
  private String status;

  public AgentInstance() {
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

  public String getAgentDefinition() {
    return agentDefinition;
  }

  public void setAgentDefinition(String agentDefinition) {
    this.agentDefinition = agentDefinition;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }
}

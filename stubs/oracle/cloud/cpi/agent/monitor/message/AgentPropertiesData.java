/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.cloud.cpi.agent.monitor.message;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A status report of an agent instance, read from JSON. Every field of the report is kept; the
 * fields agentInstanceId and agentGroupId name the reporting instance and its group, and
 * healthStatus (e.g. ACTIVE) its state.
 */
public class AgentPropertiesData {

  private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

  public AgentPropertiesData() {
    super();
  }

  @JsonAnySetter
  public void setProperty(String name, Object value) {
    properties.put(name, value);
  }

  @JsonAnyGetter
  public Map<String, Object> getProperties() {
    return properties;
  }

  public String getAgentInstanceId() {
    return stringValue("agentInstanceId");
  }

  public String getAgentGroupId() {
    return stringValue("agentGroupId");
  }

  private String stringValue(String name) {
    Object value = properties.get(name);
    return value == null ? null : value.toString();
  }
}

package oracle.cloud.connectivity;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What an adapter says about one of its security policies: the Base64 JSON auth template of a
 * template-based policy, and whether a trigger (inbound) connection asks for its credentials.
 */
public class SecurityPolicyInfo {

  private SecurityPolicy policy;
  private String template;
  private boolean displayCredentialsForInbound = true;

  public SecurityPolicyInfo() {
  }

  public SecurityPolicy getPolicy() {
    return policy;
  }

  public void setPolicy(SecurityPolicy policy) {
    this.policy = policy;
  }

  public String getTemplate() {
    return template;
  }

  public void setTemplate(String template) {
    this.template = template;
  }

  @JsonProperty("displayCredentialsForInbound")
  public boolean displayCredentialsForInbound() {
    return displayCredentialsForInbound;
  }

  public void setDisplayCredentialsForInbound(boolean displayCredentialsForInbound) {
    this.displayCredentialsForInbound = displayCredentialsForInbound;
  }
}

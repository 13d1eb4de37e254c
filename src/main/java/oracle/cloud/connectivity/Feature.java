package oracle.cloud.connectivity;

/**
 * A named capability an adapter declares, switched on or off.
 */
public class Feature {

  private String name;
  private boolean enabled;

  public Feature() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}

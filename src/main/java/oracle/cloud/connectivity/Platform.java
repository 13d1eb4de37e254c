package oracle.cloud.connectivity;

/**
 * A platform that adapters run on, read from META-INF/connectivity-adapters.json. Platforms are
 * equal by name.
 */
public class Platform {

  private String name;

  public Platform() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Platform)) {
      return false;
    }
    String other = ((Platform) o).name;
    return name == null ? other == null : name.equals(other);
  }

  @Override
  public int hashCode() {
    return name == null ? 0 : name.hashCode();
  }
}

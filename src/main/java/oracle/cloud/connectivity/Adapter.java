/*
 * Bean filled through its default constructor and setters, holding a name and a list of platforms;
 * equality and hash both rest on the name alone, so two entries that differ only in platforms
 * count as one in a set.
 */
package oracle.cloud.connectivity;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter of META-INF/connectivity-adapters.json and the platforms it runs on. Adapters are
 * equal by name.
 */
public class Adapter {

  private String name;
  /**
   * Starts empty rather than null, but setPlatform stores whatever list it is given, null
   * included, and getPlatform returns that same list.
   */
  private List<Platform> platform = new ArrayList<Platform>();

  public Adapter() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<Platform> getPlatform() {
    return platform;
  }

  public void setPlatform(List<Platform> platform) {
    this.platform = platform;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Adapter)) {
      return false;
    }
    String other = ((Adapter) o).name;
    // Two adapters with null names are equal; a null name never equals a non-null one.
    return name == null ? other == null : name.equals(other);
  }

  @Override
  public int hashCode() {
    // A null name hashes to 0, which agrees with equals treating two null names as equal.
    return name == null ? 0 : name.hashCode();
  }
}

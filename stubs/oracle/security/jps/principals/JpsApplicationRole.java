/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.security.jps.principals;

import java.security.Principal;

/**
 * An application role granted to a subject.
 */
public class JpsApplicationRole implements Principal {

  private final String name;

  public JpsApplicationRole(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof JpsApplicationRole && name.equals(((JpsApplicationRole) o).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}

/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.security.jps.util;

import java.util.HashSet;
import java.util.Set;

import javax.security.auth.Subject;

import oracle.security.jps.principals.JpsApplicationRole;

/**
 * Role checks. There is no policy store here: the roles granted are those named, comma separated,
 * by the system property jps.grantedRoles (none when it is not set), the same for every subject
 * and application stripe.
 */
public class JpsAuth {

  public static final String GRANTED_ROLES_PROPERTY = "jps.grantedRoles";

  private JpsAuth() {
  }

  public static Set<JpsApplicationRole> getAllGrantedAppRoles(Subject subject, Set<String> applicationStripes) {
    Set<JpsApplicationRole> roles = new HashSet<JpsApplicationRole>();
    String granted = System.getProperty(GRANTED_ROLES_PROPERTY, "");
    for (String role : granted.split(",")) {
      if (!role.trim().isEmpty()) {
        roles.add(new JpsApplicationRole(role.trim()));
      }
    }
    return roles;
  }
}

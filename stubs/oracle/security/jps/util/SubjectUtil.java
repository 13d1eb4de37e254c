/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.security.jps.util;

import java.security.AccessController;

import javax.security.auth.Subject;

/**
 * Gives the subject the current code runs as.
 */
public class SubjectUtil {

  private SubjectUtil() {
  }

  /**
   * The subject of the current access control context, or null when the code runs as none.
   */
  @SuppressWarnings("removal")
  public static Subject getCurrentSubject() {
    return Subject.getSubject(AccessController.getContext());
  }
}

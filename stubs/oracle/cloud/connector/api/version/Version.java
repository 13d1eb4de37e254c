// Stand-in for outside code that is not available here (adapter runtime), written from the project's callers.
package oracle.cloud.connector.api.version;

/**
 * The version of a deployed adapter, e.g. "1.0.0". Two versions are equal when their strings are.
 */
public class Version {

  private final String version;

  public Version(String version) {
    this.version = version;
  }

  public String getVersion() {
    return version;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Version)) {
      return false;
    }
    String other = ((Version) obj).version;
    return version == null ? other == null : version.equals(other);
  }

  @Override
  public int hashCode() {
    return version == null ? 0 : version.hashCode();
  }

  @Override
  public String toString() {
    return version;
  }
}

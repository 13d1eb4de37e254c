// Stand-in for outside code that is not available here (adapter runtime), written from the project's callers.
package oracle.cloud.adapter.common;

/**
 * What the registry keeps about a registered adapter. An adapter registered without a class
 * loader is one installed with the server (a system adapter).
 */
public class CloudAdapterInfo {

  private final String adapterName;
  private final long registrationTime;
  private final ClassLoader classLoader;

  public CloudAdapterInfo(String adapterName, long registrationTime, ClassLoader classLoader) {
    this.adapterName = adapterName;
    this.registrationTime = registrationTime;
    this.classLoader = classLoader;
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  public boolean isSystemCloudAdapter() {
    return classLoader == null;
  }
}

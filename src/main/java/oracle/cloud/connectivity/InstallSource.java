package oracle.cloud.connectivity;

/**
 * Where an adapter came from: shipped on the class path (PREINSTALLED) or deployed as an archive
 * (PRIVATE, which can be undeployed).
 */
public enum InstallSource {
  PREINSTALLED,
  PRIVATE
}

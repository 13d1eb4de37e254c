package oracle.cloud.connectivity;

/**
 * Image format of an adapter icon.
 */
public enum AppIconType {
  PNG
}

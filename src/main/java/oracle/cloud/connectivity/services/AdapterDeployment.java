package oracle.cloud.connectivity.services;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.adapter.common.deployment.AdapterArtifactDeploymentManager.Artifact;
import oracle.cloud.adapter.common.deployment.AdapterArtifactDeploymentManager.Resource;
import oracle.cloud.connector.api.version.Version;

/**
 * A deployed adapter archive: its plug-in configuration, who deployed it and when, and its
 * deployment and registration status. The adapter's classes load from the class loader of the
 * deployment.
 */
public class AdapterDeployment {

  public enum DEPLOYMENT_STATE {
    DEPLOYED,
    UNDEPLOYED,
    FAILED
  }

  private static Logger serviceLogger = Logger.getLogger("oracle.soa.adapter.cloud");

  private String adapterID;

  private Version version;

  private Object pluginConfig;

  private String deploymentStatus;

  private String registrationStatus;

  private boolean activeDeployment;

  private String signature;

  private String userid;

  private long lastModified;

  private Artifact artifact;

  private ClassLoader deploymentClassloader;

  public AdapterDeployment() {
    super();
  }

  /**
   * @param artifact the parsed deployment archive
   * @param adapterID the adapter id
   * @param pluginVersion the plug-in version of the adapter
   */
  public AdapterDeployment(Artifact artifact, String adapterID, String pluginVersion) {
    this.artifact = artifact;
    this.adapterID = adapterID;
    this.version = new Version(pluginVersion);
    this.pluginConfig = artifact.getPluginConfig();
    this.activeDeployment = true;
  }

  /**
   * The class loader of the adapter's classes and resources. The resources of the archive,
   * those of its META-INF/lib jars included, are written to a folder of their own on first use;
   * an entry already written is kept, so the archive's own entries come first.
   *
   * @return the class loader, whose parent is the loader of this class
   * @throws IOException if the resources cannot be written
   */
  public synchronized ClassLoader getDeploymentClassloader() throws IOException {
    if (deploymentClassloader == null) {
      File folder = ServiceUtils.createTmpFile(adapterID);
      folder.mkdirs();
      if (artifact != null) {
        for (Map.Entry<String, List<Resource>> entry : artifact.getResources().entrySet()) {
          for (Resource resource : entry.getValue()) {
            File file = new File(new File(folder, entry.getKey()), resource.getResourceName());
            if (!file.exists()) {
              file.getParentFile().mkdirs();
              Files.write(file.toPath(), resource.getContent());
            }
          }
        }
      }
      serviceLogger.log(Level.FINE, "Deployment class loader of adapter " + adapterID + " reads " + folder);
      deploymentClassloader =
          new URLClassLoader(new URL[] { folder.toURI().toURL() }, AdapterDeployment.class.getClassLoader());
    }
    return deploymentClassloader;
  }

  public String getAdapterID() {
    return adapterID;
  }

  public void setAdapterID(String adapterID) {
    this.adapterID = adapterID;
  }

  public Version getVersion() {
    return version;
  }

  public void setVersion(Version version) {
    this.version = version;
  }

  /**
   * @return the AdapterPluginConfig of the adapter
   */
  public Object getPluginConfig() {
    return pluginConfig;
  }

  public void setPluginConfig(Object pluginConfig) {
    this.pluginConfig = pluginConfig;
  }

  public String getDeploymentStatus() {
    return deploymentStatus;
  }

  public void setDeploymentStatus(String deploymentStatus) {
    this.deploymentStatus = deploymentStatus;
  }

  public String getRegistrationStatus() {
    return registrationStatus;
  }

  public void setRegistrationStatus(String registrationStatus) {
    this.registrationStatus = registrationStatus;
  }

  public void setActiveDeployment(boolean activeDeployment) {
    this.activeDeployment = activeDeployment;
  }

  public String getSignature() {
    return signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  public String getUserid() {
    return userid;
  }

  public void setUserid(String userid) {
    this.userid = userid;
  }

  /**
   * @return the time of the deployment in milliseconds
   */
  public long getLastModified() {
    return lastModified;
  }

  public void setLastModified(long lastModified) {
    this.lastModified = lastModified;
  }

  /**
   * Deployments are equal when they are of the same adapter and version.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof AdapterDeployment)) {
      return false;
    }
    AdapterDeployment other = (AdapterDeployment)obj;
    return Objects.equals(adapterID, other.adapterID) && Objects.equals(version, other.version);
  }

  @Override
  public int hashCode() {
    return Objects.hash(adapterID, version);
  }
}

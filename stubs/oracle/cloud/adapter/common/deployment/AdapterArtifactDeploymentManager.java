// Stand-in for outside code that is not available here (adapter runtime), written from the project's callers.
package oracle.cloud.adapter.common.deployment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.cloud.connectivity.services.AdapterDeployment;
import oracle.cloud.connectivity.services.ConnectivityServiceException;

/**
 * Deploys an adapter archive. Implemented by the project's deployment managers.
 */
public interface AdapterArtifactDeploymentManager {

  AdapterDeployment deployArtifact(byte[] deploymentData, String deploymentName, boolean validate)
    throws ConnectivityServiceException;

  /**
   * The parsed content of an adapter archive: its plug-in configuration, its files by folder path
   * (e.g. "META-INF/" or "" for the root, in the order added) and the libraries it carries.
   */
  class Artifact {

    private Object pluginConfig;
    private final Map<String, List<Resource>> resources = new LinkedHashMap<String, List<Resource>>();
    private List<Dependency> dependencies;

    public Object getPluginConfig() {
      return pluginConfig;
    }

    public void setPluginConfig(Object pluginConfig) {
      this.pluginConfig = pluginConfig;
    }

    public void addResource(String path, Resource resource) {
      List<Resource> list = resources.get(path);
      if (list == null) {
        list = new ArrayList<Resource>();
        resources.put(path, list);
      }
      list.add(resource);
    }

    public Map<String, List<Resource>> getResources() {
      return resources;
    }

    public void addDependency(Dependency dependency) {
      if (dependencies == null) {
        dependencies = new ArrayList<Dependency>();
      }
      dependencies.add(dependency);
    }

    /**
     * Null when the archive carries no library.
     */
    public List<Dependency> getDependencies() {
      return dependencies;
    }
  }

  /**
   * One file of the archive.
   */
  class Resource {

    private String resourceName;
    private byte[] content;

    public String getResourceName() {
      return resourceName;
    }

    public void setResourceName(String resourceName) {
      this.resourceName = resourceName;
    }

    public byte[] getContent() {
      return content;
    }

    public void setContent(byte[] content) {
      this.content = content;
    }
  }

  /**
   * A library (jar) carried in the archive, by its entry name.
   */
  class Dependency {

    private final String dependencyName;
    private final byte[] dependencyContent;

    public Dependency(String dependencyName, byte[] dependencyContent) {
      this.dependencyName = dependencyName;
      this.dependencyContent = dependencyContent;
    }

    public String getDependencyName() {
      return dependencyName;
    }

    public byte[] getDependencyContent() {
      return dependencyContent;
    }
  }
}

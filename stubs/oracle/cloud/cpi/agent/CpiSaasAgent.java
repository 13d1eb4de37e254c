/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.cloud.cpi.agent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginConfig;

/**
 * The SaaS side of an agent group. Commands answer with their result, or with an Exception object
 * when they fail.
 *
 * The custom adapters the agent offers are the jar files in the folder named by the system
 * property cpi.agent.adapters.dir (default: the folder agent-runtime/adapters under
 * java.io.tmpdir) that hold META-INF/cloud-adapter.xml; an adapter's plugin id is the adapter name
 * in that file.
 */
public class CpiSaasAgent {

  public static final String ADAPTERS_DIR_PROPERTY = "cpi.agent.adapters.dir";

  private static final String CLOUD_ADAPTER_XML = "META-INF/cloud-adapter.xml";

  private static final Logger logger = Logger.getLogger(CpiSaasAgent.class.getName());

  private final String agentGroupId;

  CpiSaasAgent(String agentGroupId) {
    this.agentGroupId = agentGroupId;
  }

  /**
   * cmd=getAllPlugins answers the plugin ids of the custom adapters as a List of String;
   * cmd=getAdapterPluginConfig answers, for the plugin id pluginID, a Map holding the text of its
   * cloud-adapter.xml under adapterConfig and the bytes of its jar under adapterContent.
   */
  public Object registerCustomAdapter(Properties request) {
    String cmd = request.getProperty("cmd");
    try {
      if ("getAllPlugins".equals(cmd)) {
        List<String> pluginIds = new ArrayList<String>();
        for (File jar : getAdapterJars()) {
          pluginIds.add(AdapterPluginConfig.fromContentString(readAdapterConfig(jar)).getAdapterName());
        }
        return pluginIds;
      } else if ("getAdapterPluginConfig".equals(cmd)) {
        String pluginId = request.getProperty("pluginID");
        for (File jar : getAdapterJars()) {
          String adapterConfig = readAdapterConfig(jar);
          if (AdapterPluginConfig.fromContentString(adapterConfig).getAdapterName().equals(pluginId)) {
            Map<String, Object> response = new HashMap<String, Object>();
            response.put("adapterConfig", adapterConfig);
            response.put("adapterContent", Files.readAllBytes(jar.toPath()));
            return response;
          }
        }
        return new Exception("Agent group " + agentGroupId + " has no custom adapter " + pluginId);
      }
      return new Exception("Unknown custom adapter command " + cmd);
    } catch (Exception e) {
      logger.log(Level.WARNING, "Custom adapter command " + cmd + " failed", e);
      return e;
    }
  }

  /**
   * Takes the connection's credentials (property CREDENTIALS); the agent here keeps nothing.
   */
  public Object persistConnection(Properties connectionProperties) {
    logger.log(Level.FINE, "Credentials of {0} taken by the agent of group {1}",
               new Object[] { connectionProperties.getProperty("csfkey"), agentGroupId });
    return Boolean.TRUE;
  }

  private static List<File> getAdapterJars() {
    String dir = System.getProperty(ADAPTERS_DIR_PROPERTY);
    File folder = dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "agent-runtime/adapters");
    List<File> jars = new ArrayList<File>();
    File[] files = folder.listFiles();
    if (files != null) {
      Arrays.sort(files);
      for (File file : files) {
        if (file.isFile() && file.getName().endsWith(".jar") && hasAdapterConfig(file)) {
          jars.add(file);
        }
      }
    }
    return jars;
  }

  private static boolean hasAdapterConfig(File jar) {
    try (JarFile jarFile = new JarFile(jar)) {
      return jarFile.getEntry(CLOUD_ADAPTER_XML) != null;
    } catch (IOException e) {
      return false;
    }
  }

  private static String readAdapterConfig(File jar) throws IOException {
    try (JarFile jarFile = new JarFile(jar)) {
      ZipEntry entry = jarFile.getEntry(CLOUD_ADAPTER_XML);
      try (InputStream in = jarFile.getInputStream(entry)) {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
    }
  }
}

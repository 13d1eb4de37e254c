/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.cloud.cpi.agent.services.repository;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.cloud.connectivity.rest.AgentArtifactsResourceBean;
import oracle.cloud.cpi.common.util.CpiCommonUtils;

/**
 * The agent repository of activation artifacts. Each activation is a zip file named
 * activationId.zip in the folder of its agent group, repository/agentGroupId, under the folder
 * named by the system property cpi.agent.data.dir (default: the folder agent-runtime under
 * java.io.tmpdir). Group folders match group ids ignoring case. The associations of activations
 * with agent instances are kept in memory.
 *
 * Files handed out are copies in java.io.tmpdir, which the caller may delete.
 */
public class AgentRepositoryServiceImpl {

  private static final Logger logger = Logger.getLogger(AgentRepositoryServiceImpl.class.getName());

  private static final Set<String> associations = ConcurrentHashMap.newKeySet();

  public AgentRepositoryServiceImpl() {
    super();
  }

  /**
   * A copy of the artifacts zip of the activation, or null when the repository has none.
   */
  public File getActivationArtifacts(String activationId) throws IOException {
    for (File groupFolder : listFiles(getRepositoryFolder())) {
      for (File zip : listFiles(groupFolder)) {
        if (zip.getName().equals(activationId + ".zip")) {
          File copy = new File(createTempFolder(), zip.getName());
          Files.copy(zip.toPath(), copy.toPath());
          return copy;
        }
      }
    }
    return null;
  }

  /**
   * One entry per activation of the agent group.
   */
  public List<AgentArtifactsResourceBean> getArtifactsMetadata(String agentGroupId) {
    List<AgentArtifactsResourceBean> metadata = new ArrayList<AgentArtifactsResourceBean>();
    for (File zip : getActivationZips(agentGroupId)) {
      AgentArtifactsResourceBean bean = new AgentArtifactsResourceBean();
      bean.setActivationId(zip.getName().substring(0, zip.getName().length() - ".zip".length()));
      bean.setAgentGroupId(agentGroupId);
      metadata.add(bean);
    }
    return metadata;
  }

  /**
   * A zip, named agentGroupId.zip, holding the artifacts zip of every activation of the group.
   */
  public File getAgentArtifactsZip(String agentGroupId) throws IOException {
    File groupZip = new File(createTempFolder(), agentGroupId + ".zip");
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(groupZip));
    try {
      for (File zip : getActivationZips(agentGroupId)) {
        out.putNextEntry(new ZipEntry(zip.getName()));
        Files.copy(zip.toPath(), out);
        out.closeEntry();
      }
    } finally {
      out.close();
    }
    return groupZip;
  }

  /**
   * Records that the agent instance of the group uses the activation; false when it was already
   * recorded.
   */
  public boolean persistAgentActivationMetadata(String agentGroupId, String agentInstanceId, String activationId) {
    boolean added = associations.add(association(agentGroupId, agentInstanceId, activationId));
    logger.log(Level.FINE, "Association {0} added: {1}",
               new Object[] { association(agentGroupId, agentInstanceId, activationId), added });
    return added;
  }

  /**
   * Removes that record; false when there was none.
   */
  public boolean deleteAgentActivationMetadata(String agentGroupId, String agentInstanceId, String activationId) {
    boolean removed = associations.remove(association(agentGroupId, agentInstanceId, activationId));
    logger.log(Level.FINE, "Association {0} removed: {1}",
               new Object[] { association(agentGroupId, agentInstanceId, activationId), removed });
    return removed;
  }

  private static String association(String agentGroupId, String agentInstanceId, String activationId) {
    return agentGroupId + ":" + agentInstanceId + ":" + activationId;
  }

  private static List<File> getActivationZips(String agentGroupId) {
    List<File> zips = new ArrayList<File>();
    for (File groupFolder : listFiles(getRepositoryFolder())) {
      if (groupFolder.isDirectory() && groupFolder.getName().equalsIgnoreCase(agentGroupId)) {
        for (File file : listFiles(groupFolder)) {
          if (file.isFile() && file.getName().endsWith(".zip")) {
            zips.add(file);
          }
        }
      }
    }
    return zips;
  }

  private static List<File> listFiles(File folder) {
    File[] files = folder.listFiles();
    if (files == null) {
      return new ArrayList<File>();
    }
    Arrays.sort(files);
    return Arrays.asList(files);
  }

  private static File createTempFolder() throws IOException {
    File folder = Files.createTempDirectory("agent-artifacts").toFile();
    folder.deleteOnExit();
    return folder;
  }

  private static File getRepositoryFolder() {
    return new File(CpiCommonUtils.getDataFolder(), "repository");
  }
}

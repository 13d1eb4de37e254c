// Stand-in for outside code that is not available here (adapter runtime), written from the project's callers.
package oracle.cloud.adapter.api.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;
import oracle.tip.tools.ide.adapters.cloud.api.service.AdapterPluginServiceException;
import oracle.tip.tools.ide.adapters.cloud.api.service.FileSystemService;

/**
 * Keeps the files of a connection in its work folder (CommonUtils.getICSTmpDir of the context's
 * "connectionID"). A file saved for a connection property is stored as "&lt;property&gt;_&lt;name&gt;".
 */
public class DefaultFileSystemService implements FileSystemService {

  private static final String ID = "FileSystemService";

  /** the folder the files are kept in */
  protected File outDir;

  public DefaultFileSystemService(AdapterPluginContext context) {
    String connectionID = (String) context.getContextObject("connectionID");
    outDir = CommonUtils.getICSTmpDir(connectionID != null ? connectionID : "shared");
  }

  public String getId() {
    return ID;
  }

  public byte[] readFile(String fileName) throws AdapterPluginServiceException {
    return readFile(fileName, null);
  }

  public byte[] readFile(String fileName, String attachmentPropertyName) throws AdapterPluginServiceException {
    return readFile(new File(outDir, calculateFileName(fileName, attachmentPropertyName)));
  }

  public byte[] readFile(File file) throws AdapterPluginServiceException {
    try {
      return Files.readAllBytes(file.toPath());
    } catch (IOException e) {
      throw new AdapterPluginServiceException(getId(), "Unable to read " + file + ": " + e, e);
    }
  }

  public void writeFile(byte[] data, String fileName, String attachmentPropertyName) throws AdapterPluginServiceException {
    File file = new File(outDir, calculateFileName(fileName, attachmentPropertyName));
    try {
      Files.createDirectories(outDir.toPath());
      Files.write(file.toPath(), data);
    } catch (IOException e) {
      throw new AdapterPluginServiceException(getId(), "Unable to write " + file + ": " + e, e);
    }
  }

  /**
   * @return true if the file existed and was deleted
   */
  public boolean deleteFile(String fileName, String attachmentPropertyName) throws AdapterPluginServiceException {
    return new File(outDir, calculateFileName(fileName, attachmentPropertyName)).delete();
  }

  protected String calculateFileName(String fileName, String attachmentPropertyName) {
    return attachmentPropertyName == null ? fileName : attachmentPropertyName + "_" + fileName;
  }
}

/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.tip.adapter.api.vfs;

import java.io.File;
import java.io.IOException;

/**
 * A file system over one local folder. Paths are relative to that folder and may not leave it.
 */
public class VirtualFileSystem {

  private final File root;

  VirtualFileSystem(File root) {
    this.root = root;
  }

  /**
   * Returns the file at path, creating it empty, with its folders, when it does not exist.
   */
  public VirtualFile createOrGetFile(String path) throws IOException {
    VirtualFile file = getFile(path);
    File local = file.getLocalFile();
    if (!local.exists()) {
      local.getParentFile().mkdirs();
      local.createNewFile();
    }
    return file;
  }

  /**
   * Returns the file at path, whether or not it exists.
   */
  public VirtualFile getFile(String path) throws IOException {
    File base = root.getCanonicalFile();
    File local = new File(base, path).getCanonicalFile();
    if (!local.toPath().startsWith(base.toPath()) || local.equals(base)) {
      throw new IOException("Path " + path + " is not a file of the virtual file system");
    }
    String logicalPath = base.toPath().relativize(local.toPath()).toString().replace(File.separatorChar, '/');
    return new VirtualFile(local, logicalPath);
  }
}

/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.tip.adapter.api.vfs;

import java.io.File;
import java.io.IOException;

/**
 * A file system over one local folder. Paths are relative to that folder.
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
    return new VirtualFile(new File(root, path), path);
  }
}

/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.tip.adapter.api.vfs;

import java.io.File;

/**
 * Hands out the virtual file system. Files live in a local folder: the system property vfs.root,
 * else the folder vfs under java.io.tmpdir.
 */
public class VirtualFileSystemView {

  public static final String ROOT_PROPERTY = "vfs.root";

  private static final VirtualFileSystemView instance = new VirtualFileSystemView();

  private VirtualFileSystemView() {
  }

  public static VirtualFileSystemView getInstance() {
    return instance;
  }

  public VirtualFileSystem getFileSystem(FileSystemConfiguration configuration) {
    String root = System.getProperty(ROOT_PROPERTY);
    File folder = root != null ? new File(root) : new File(System.getProperty("java.io.tmpdir"), "vfs");
    return new VirtualFileSystem(folder);
  }
}

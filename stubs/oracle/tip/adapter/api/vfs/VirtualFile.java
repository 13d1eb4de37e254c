/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.tip.adapter.api.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One file of the virtual file system, backed by a local file.
 */
public class VirtualFile {

  private final File localFile;
  private final String logicalPath;

  VirtualFile(File localFile, String logicalPath) {
    this.localFile = localFile;
    this.logicalPath = logicalPath;
  }

  File getLocalFile() {
    return localFile;
  }

  /**
   * Replaces the content of the file with the bytes of the stream.
   */
  public void writeTo(InputStream in) throws IOException {
    localFile.getParentFile().mkdirs();
    Files.copy(in, localFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  public InputStream getInputStream() throws IOException {
    return new FileInputStream(localFile);
  }

  public boolean exists() {
    return localFile.isFile();
  }

  public boolean delete() {
    return localFile.isFile() && localFile.delete();
  }

  /**
   * The digest of the content with the given algorithm (e.g. MD5, SHA-256), in lower-case hex.
   */
  public String checksum(String algorithm) throws IOException {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      throw new IOException(e.getMessage(), e);
    }
    InputStream in = getInputStream();
    try {
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) != -1) {
        digest.update(buffer, 0, n);
      }
    } finally {
      in.close();
    }
    return String.format("%0" + (digest.getDigestLength() * 2) + "x", new BigInteger(1, digest.digest()));
  }

  /**
   * The path of the file relative to the root of the file system, with '/' as separator.
   */
  public String getLogicalPath() {
    return logicalPath;
  }
}

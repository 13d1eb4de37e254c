/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.cloud.cpi.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Compression of agent messages.
 */
public class CompressionUtil {

  private CompressionUtil() {
  }

  /**
   * The bytes of gzip data, uncompressed. Data that is not gzip fails with ZipException.
   */
  public static byte[] uncompress(byte[] data) throws IOException {
    try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
      return in.readAllBytes();
    }
  }
}

// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.impl.generation;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

import oracle.tip.tools.ide.adapters.cloud.api.generation.ResourceCreationStrategy;

/**
 * Writes generated files into a folder, replacing files of the same name.
 */
public class FileResourceCreationStrategy implements ResourceCreationStrategy {

  private final File dir;

  public FileResourceCreationStrategy(File dir) {
    this.dir = dir;
  }

  public URL createResource(String name, byte[] content) throws IOException {
    File file = new File(dir, name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content);
    return file.toURI().toURL();
  }
}

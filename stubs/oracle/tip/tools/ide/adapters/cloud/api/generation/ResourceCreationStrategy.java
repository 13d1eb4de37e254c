// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.generation;

import java.io.IOException;
import java.net.URL;

/**
 * Where a generator puts the files it makes (WSDL, JCA, schemas...).
 */
public interface ResourceCreationStrategy {

  /**
   * Stores one generated file under its file name.
   *
   * @return where the file was stored, or null when it has no location
   */
  URL createResource(String name, byte[] content) throws IOException;
}

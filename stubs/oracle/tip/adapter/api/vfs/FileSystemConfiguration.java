/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.tip.adapter.api.vfs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The configuration a client sends with each file system call, as JSON. The local file system
 * here needs none of its settings, so they are read and ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileSystemConfiguration {

  public FileSystemConfiguration() {
    super();
  }
}

// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.service;

/**
 * Files a plug-in keeps with a connection. A file may belong to an attachment property of the
 * connection.
 */
public interface FileSystemService {

  byte[] readFile(String name, String attachmentPropertyName) throws AdapterPluginServiceException;

  void writeFile(byte[] data, String name, String attachmentPropertyName) throws AdapterPluginServiceException;

  boolean deleteFile(String name, String attachmentPropertyName) throws AdapterPluginServiceException;

  /**
   * Reads a file that belongs to no attachment property.
   */
  byte[] readFile(String name) throws AdapterPluginServiceException;
}

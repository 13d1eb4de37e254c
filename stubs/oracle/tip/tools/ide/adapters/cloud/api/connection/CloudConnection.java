// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.connection;

import java.util.Properties;

/**
 * A plug-in's connection to its application, configured by connection properties.
 */
public interface CloudConnection {

  Properties getConnectionProperties();

  void setConnectionProperties(Properties connectionProperties);

  /**
   * The authentication scheme in use. Calling it runs the plug-in's post-connect processing.
   */
  String getAuthenticationScheme();

  /**
   * Tests the connection against the application.
   */
  PingStatus ping();
}

/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.jrf;

import java.io.File;

/**
 * Facts about the server, from system properties:
 * jrf.adminServerName (default AdminServer), jrf.host (default localhost), jrf.httpPort (default
 * 8080), jrf.httpSslPort (no SSL port when not set) and jrf.commonComponentsHome (default the
 * folder common-components under java.io.tmpdir). Only the admin server has a port configuration.
 */
public class ServerPlatformSupport {

  public static final String ADMIN_SERVER_NAME_PROPERTY = "jrf.adminServerName";
  public static final String HOST_PROPERTY = "jrf.host";
  public static final String HTTP_PORT_PROPERTY = "jrf.httpPort";
  public static final String HTTP_SSL_PORT_PROPERTY = "jrf.httpSslPort";
  public static final String COMMON_COMPONENTS_HOME_PROPERTY = "jrf.commonComponentsHome";

  ServerPlatformSupport() {
  }

  public String getAdminServerName() {
    return System.getProperty(ADMIN_SERVER_NAME_PROPERTY, "AdminServer");
  }

  public PortConfig getPortConfig(String serverName) throws PortabilityLayerException {
    if (!getAdminServerName().equals(serverName)) {
      throw new PortabilityLayerException("No port configuration for server " + serverName);
    }
    String host = System.getProperty(HOST_PROPERTY, "localhost");
    String sslPort = System.getProperty(HTTP_SSL_PORT_PROPERTY);
    try {
      Port httpPort = new Port("http", host, Integer.parseInt(System.getProperty(HTTP_PORT_PROPERTY, "8080")));
      Port httpSslPort = sslPort == null ? null : new Port("https", host, Integer.parseInt(sslPort));
      return new PortConfig(httpPort, httpSslPort);
    } catch (NumberFormatException e) {
      throw new PortabilityLayerException("Invalid port setting for server " + serverName + ": " + e.getMessage());
    }
  }

  public String getCommonComponentsHome() {
    return System.getProperty(COMMON_COMPONENTS_HOME_PROPERTY,
                              new File(System.getProperty("java.io.tmpdir"), "common-components").getPath());
  }
}

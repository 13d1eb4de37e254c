/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.jrf;

/**
 * The ports of one server.
 */
public class PortConfig {

  private final Port httpPort;
  private final Port httpSslPort;

  PortConfig(Port httpPort, Port httpSslPort) {
    this.httpPort = httpPort;
    this.httpSslPort = httpSslPort;
  }

  public Port getHttpPort() {
    return httpPort;
  }

  /**
   * The SSL port, or null when the server has none.
   */
  public Port getHttpSslPort() {
    return httpSslPort;
  }
}

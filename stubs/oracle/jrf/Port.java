/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.jrf;

/**
 * A listen port of a server.
 */
public class Port {

  private final String protocol;
  private final String host;
  private final int port;

  Port(String protocol, String host, int port) {
    this.protocol = protocol;
    this.host = host;
    this.port = port;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  /**
   * The base URL of the port, e.g. http://localhost:8080.
   */
  public String getURLString() {
    return protocol + "://" + host + ":" + port;
  }
}

/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.jrf;

/**
 * Gives the platform support of the server the program runs in.
 */
public class ServerPlatformSupportFactory {

  private static final ServerPlatformSupport instance = new ServerPlatformSupport();

  private ServerPlatformSupportFactory() {
  }

  public static ServerPlatformSupport getInstance() {
    return instance;
  }
}

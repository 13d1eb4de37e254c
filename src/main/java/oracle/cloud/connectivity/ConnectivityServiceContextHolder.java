/*
 * Keeps one service context per thread in a ThreadLocal, so each thread reads only the context it
 * set itself.
 */
package oracle.cloud.connectivity;

/**
 * The service context of the current thread.
 */
public class ConnectivityServiceContextHolder {

  private static final ThreadLocal<ConnectivityServiceContext> CONTEXT = new ThreadLocal<ConnectivityServiceContext>();

  private ConnectivityServiceContextHolder() {
  }

  public static ConnectivityServiceContext getContext() {
    // Returns null on a thread where setContext was never called.
    return CONTEXT.get();
  }

  public static void setContext(ConnectivityServiceContext context) {
    CONTEXT.set(context);
  }
}

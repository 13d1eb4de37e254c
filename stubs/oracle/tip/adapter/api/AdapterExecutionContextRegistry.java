/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.tip.adapter.api;

/**
 * Gives the adapter execution context. The context holds nothing here, so every thread shares one.
 */
public class AdapterExecutionContextRegistry {

  private static final AdapterExecutionContext context = new AdapterExecutionContext();

  private AdapterExecutionContextRegistry() {
  }

  public static AdapterExecutionContext getAdapterExecutionContext() {
    return context;
  }
}

/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.tip.adapter.api;

/**
 * Gives the adapter execution context of the current thread.
 */
public class AdapterExecutionContextRegistry {

  private static final ThreadLocal<AdapterExecutionContext> contexts = new ThreadLocal<AdapterExecutionContext>() {
    @Override
    protected AdapterExecutionContext initialValue() {
      return new AdapterExecutionContext();
    }
  };

  private AdapterExecutionContextRegistry() {
  }

  public static AdapterExecutionContext getAdapterExecutionContext() {
    return contexts.get();
  }
}

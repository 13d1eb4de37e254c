/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.tip.adapter.api;

/**
 * The adapter execution context. No adapter runtime runs here to open a request scope, so there
 * is no request scope context.
 */
public class AdapterExecutionContext {

  /**
   * Always null here.
   */
  public Object getRequestScopeContext() {
    return null;
  }
}

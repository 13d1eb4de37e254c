/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.tip.adapter.api;

/**
 * The execution context of one thread. No adapter runtime runs here to open a request scope, so
 * the request scope context stays null.
 */
public class AdapterExecutionContext {

  private Object requestScopeContext;

  public Object getRequestScopeContext() {
    return requestScopeContext;
  }
}

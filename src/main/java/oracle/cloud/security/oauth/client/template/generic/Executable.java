/*
 * Runs against an ExecutionContext and returns a result saying whether to continue.
 */
package oracle.cloud.security.oauth.client.template.generic;

public interface Executable {
    public ExecuteResult execute(ExecutionContext context) throws Exception;
}

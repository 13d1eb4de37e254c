/*
 * Outcome of an execute call; canContinue tells the caller whether to proceed.
 */
package oracle.cloud.security.oauth.client.template.generic;

public interface ExecuteResult {
    public boolean canContinue();
}

// Stand-in for outside code that is not available here (adapter runtime), written from the project's callers.
package oracle.cloud.adapter.api.util;

import java.lang.reflect.Method;

/**
 * Access to the connectivity agent runtime, which is looked up by name as it is not always
 * present.
 */
public class AgentUtil {

  /**
   * The agent runtime's handle on the given agent group (a
   * oracle.cloud.cpi.agent.CpiSaasAgentFactory agent).
   */
  public static Object createSaasAgent(String agentGroupId) throws Exception {
    Class factoryClass = Class.forName("oracle.cloud.cpi.agent.CpiSaasAgentFactory");
    Object factory = factoryClass.getDeclaredMethod("getInstance").invoke(null);
    Method create = factoryClass.getDeclaredMethod("createCpiSaasAgent", String.class);
    return create.invoke(factory, agentGroupId);
  }
}

package oracle.cloud.security.oauth.client.template.generic;

import java.util.List;

/**
 * Steps run on token creation and on connection invocation.
 */
public class RuntimeSteps extends Steps {
    public RuntimeSteps(List<Step> steps) {
        super(steps);
    }
}

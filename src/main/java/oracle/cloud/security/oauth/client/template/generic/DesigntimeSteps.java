/*
 * Wraps a designtime step list; all behaviour comes from Steps.
 */
package oracle.cloud.security.oauth.client.template.generic;

import java.util.List;

public class DesigntimeSteps extends Steps {
    public DesigntimeSteps(List<Step> steps) {
        super(steps);
    }
}

/*
 * Holds a step list with one forward cursor, which nextStep advances and which returns null once
 * exhausted.
 */
package oracle.cloud.security.oauth.client.template.generic;

import java.util.Iterator;
import java.util.List;

public abstract class Steps {
    private final List<Step> steps;
    private final Iterator<Step> iterator;

    public Steps(List<Step> steps) {
        this.steps = steps;
        // Taken once, so every nextStep call shares this cursor, and steps() never rewinds it.
        iterator = steps.iterator();
    }

    public List<Step> steps() {
        return steps;
    }

    public Step nextStep() {
        if (hasNextStep()) {
            return iterator.next();
        }
        return null;
    }

    public boolean hasNextStep() {
        return iterator.hasNext();
    }
}

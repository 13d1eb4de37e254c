/*
 * Bundles the properties for one run with a Resolver built from those same properties and the
 * phase being run.
 */
package oracle.cloud.security.oauth.client.template.generic;

import java.util.Properties;

public class ExecutionContext {
    private final Resolver resolver;
    private final Properties properties;
    /**
     * Null until at(At) sets it; Template.execute calls equals on it, so it must be set before a
     * template runs.
     */
    private At at;

    public ExecutionContext(Properties properties) {
        this.resolver = new Resolver(properties);
        this.properties = properties;
    }

    public Properties properties() {
        return properties;
    }

    public Resolver resolver() {
        return resolver;
    }

    public ExecutionContext at(At at) {
        this.at = at;
        return this;
    }

    public At at() {
        return at;
    }

    public enum At {
        designtime,
        runtime
    }
}

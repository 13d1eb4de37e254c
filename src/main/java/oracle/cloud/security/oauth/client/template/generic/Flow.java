/*
 * Wraps a Template and can only be created through the static from factory.
 */
package oracle.cloud.security.oauth.client.template.generic;

public class Flow {
    private final Template template;
    private Flow(Template template) {
        this.template = template;
    }
    public static Flow from(Template template) {
        return new Flow(template);
    }
}

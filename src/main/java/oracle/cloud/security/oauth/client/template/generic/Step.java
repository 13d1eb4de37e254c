package oracle.cloud.security.oauth.client.template.generic;

/**
 * One designtime or runtime step of a template.
 */
public interface Step extends ResolveAble<Step>, Executable {
}

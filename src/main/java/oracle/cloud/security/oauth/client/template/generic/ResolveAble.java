/*
 * Implementations substitute property references using a Resolver; those shown return themselves.
 */
package oracle.cloud.security.oauth.client.template.generic;

public interface ResolveAble<T> {
    public T resolve(Resolver resolver);
}

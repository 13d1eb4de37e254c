/*
 * Declares a named string-keyed object cache with optional per-entry lifespan in milliseconds,
 * lookup and removal.
 */
package oracle.cloud.connectivity.services.cache;

public interface MetadataCache {
	public String getName();
	public void put(final String key, final Object value);
	public void put(final String key, final Object value, final long lifespanInMilliseconds);
	public Object get(final String key);
	public boolean remove(final String key);
}

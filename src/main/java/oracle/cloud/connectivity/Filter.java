package oracle.cloud.connectivity;

/**
 * Decides whether an object is kept in a listing.
 */
public interface Filter<T> {

  boolean accept(T object);
}

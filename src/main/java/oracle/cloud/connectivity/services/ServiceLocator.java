package oracle.cloud.connectivity.services;

/**
 * Finds the implementation of a service interface in a host that manages the services itself.
 * When a context carries one, ConnectivityServiceFactory asks it instead of building the service.
 */
public interface ServiceLocator {

  /**
   * @param serviceClass the service interface
   * @return the service, an instance of the interface
   */
  public Object locateService(Class<?> serviceClass);
}

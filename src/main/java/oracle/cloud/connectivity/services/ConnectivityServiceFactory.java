/*
 * Hands out connectivity service objects bound to one ConnectivityServiceContext. For most
 * services, if the context has a ServiceLocator, the located object is returned as is. Otherwise
 * the factory instantiates the implementation class reflectively, wraps it in a JDK dynamic proxy
 * and caches the proxy by interface name. Each call on a proxy first republishes the factory's
 * context through ConnectivityServiceContextHolder and then forwards to the implementation, so
 * service code sees the context of the factory that built it. Discovery services are built per
 * application instance by DiscoveryServiceFactory and wrapped the same way.
 */
package oracle.cloud.connectivity.services;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;

public class ConnectivityServiceFactory {
	
	/**
	 * Set once in the constructor and read by every proxy handler on each call, so all proxies
	 * from this factory share it.
	 */
	private ConnectivityServiceContext context;
	/**
	 * Keyed by interface name, so each interface gets at most one cached proxy per factory
	 * instance; a discovery service looked up by id is keyed by the name plus that id.
	 */
	private Map<String, Object> proxyMap = new HashMap<String, Object>();
	
	public ConnectivityServiceFactory(ConnectivityServiceContext context) {
		this.context = context;
	}
	
	@SuppressWarnings("unchecked")
	private <T> T getServiceProxy(Class<T> intf, Class impl) throws ConnectivityServiceException {
		// Published before the lookup so that an implementation built below already sees this
		// factory's context in its constructor; it is also done on cache hits.
		ConnectivityServiceContextHolder.setContext(context);
		T service = (T) proxyMap.get(intf.getName());
		if (service == null) {
			try {
				service = createProxy(intf, impl);
			} catch (Exception e) {
				// A reflection failure or an exception from the implementation constructor
				// surfaces as ConnectivityServiceException with the original as cause; nothing is
				// cached then, so a later call tries again.
				throw new ConnectivityServiceException(e.getMessage(), e);
			}
			proxyMap.put(intf.getName(), service);
		}

		return service;
	}
	
	/**
	 * With a ServiceLocator on the context, the located object is returned directly: no proxy, no
	 * caching, and this factory does not publish the context on that path. The other locator-aware
	 * getters follow the same pattern.
	 */
	public AdapterDeploymentService getAdapterDeploymentService() throws ConnectivityServiceException {
		ServiceLocator locator = context.getServiceLocator();
		if (locator == null) {
			return getServiceProxy(AdapterDeploymentService.class, AdapterDeploymentServiceImpl.class);
		} else {
			return (AdapterDeploymentService) locator.locateService(AdapterDeploymentService.class);
		}
	}
	
	public WSDLRegenerationService getWSDLRegenerationRegService() throws ConnectivityServiceException {
		ServiceLocator locator = context.getServiceLocator();
		if (locator == null) {
			return getServiceProxy(WSDLRegenerationService.class, WSDLRegenerationServiceImpl.class);
		} else {
			return (WSDLRegenerationService) locator.locateService(WSDLRegenerationService.class);
		}
	}
	
	public AdapterRegistrationService getAdapterRegistrationService() throws ConnectivityServiceException {
		ServiceLocator locator = context.getServiceLocator();

		if (locator == null) {
			return getServiceProxy(AdapterRegistrationService.class, AdapterRegistrationServiceImpl.class);
		} else {
			return (AdapterRegistrationService) locator.locateService(AdapterRegistrationService.class);
		}
	}

	public ApplicationTypesService getApplicationTypesService() throws ConnectivityServiceException {
		ServiceLocator locator = context.getServiceLocator();
		if (locator == null) {
			return getServiceProxy(ApplicationTypesService.class, ApplicationTypesServiceImpl.class);
		} else {
			return (ApplicationTypesService) locator.locateService(ApplicationTypesService.class);
		}
	}
	
	public ApplicationInstancesService getApplicationInstanceService() 
							throws ConnectivityServiceException {
		ServiceLocator locator = context.getServiceLocator();
		if (locator == null) {
			return getServiceProxy(ApplicationInstancesService.class, ApplicationInstancesServiceImpl.class);
		} else {
			return (ApplicationInstancesService) locator.locateService(ApplicationInstancesService.class);
		}
	}
	
	public PlatformTypeService getPlatformTypeService() throws ConnectivityServiceException {
		ServiceLocator locator = context.getServiceLocator();
		if (locator == null) {
			return getServiceProxy(PlatformTypeService.class, PlatformTypeServiceImpl.class);
		} else {
			return (PlatformTypeService) locator.locateService(PlatformTypeService.class);
		}
	}
	
	/**
	 * Unlike most getters, the agent services ignore any ServiceLocator and always come from the
	 * cached proxy.
	 */
	public AgentDefinitionService getAgentDefinitionService() throws ConnectivityServiceException {
		return getServiceProxy(AgentDefinitionService.class, AgentDefinitionServiceImpl.class);
	}
	
	public AgentInstanceService getAgentInstanceService() throws ConnectivityServiceException {
		return getServiceProxy(AgentInstanceService.class, AgentInstanceServiceImpl.class);
	}
	
	public CredentialStoreService getCredentialStoreService() throws ConnectivityServiceException {
		ServiceLocator locator = context.getServiceLocator();
		if (locator == null) {
			return getServiceProxy(CredentialStoreService.class, CredentialStoreServiceImpl.class);
		} else {
			return (CredentialStoreService) locator.locateService(CredentialStoreService.class);
		}
	}

	/**
	 * The result is cached under the DiscoveryService name and the applicationInstanceID, so a
	 * later call with the same id returns the cached proxy and another id gets its own.
	 */
	@Deprecated
	@SuppressWarnings("unchecked")
	public DiscoveryService getDiscoveryService(String applicationInstanceID) throws ConnectivityServiceException {
		ConnectivityServiceContextHolder.setContext(context);
		DiscoveryService service = (DiscoveryService) proxyMap.get(DiscoveryService.class.getName() + applicationInstanceID);
		if (service == null) {
			// The implementation comes from DiscoveryServiceFactory rather than from a class, and
			// it is requested only on a cache miss.
			DiscoveryService tmpService = DiscoveryServiceFactory.getDiscoveryService(applicationInstanceID);
			try {
				service = createProxy(DiscoveryService.class, tmpService);
			} catch (Exception e) {
				throw new ConnectivityServiceException(e.getMessage(), e);
			}
			proxyMap.put(DiscoveryService.class.getName() + applicationInstanceID, service);
		}

		return service;
	}
	
	/**
	 * Builds a new proxy on every call and overwrites the cache entry under the DiscoveryService
	 * name, which the String overload does not read.
	 */
	@SuppressWarnings("unchecked")
	public DiscoveryService getDiscoveryService(ApplicationInstance instance) throws ConnectivityServiceException {
		ConnectivityServiceContextHolder.setContext(context);
		DiscoveryService service = null;
		DiscoveryService tmpService = DiscoveryServiceFactory.getDiscoveryService(instance);
		try {
			service = createProxy(DiscoveryService.class, tmpService);
		} catch (Exception e) {
			throw new ConnectivityServiceException(e.getMessage(), e);
		}
		proxyMap.put(DiscoveryService.class.getName(), service);

		return service;
	}
	
	public ActivationService getActivationService() throws ConnectivityServiceException {
		ServiceLocator locator = context.getServiceLocator();
		if (locator == null) {
			return getServiceProxy(ActivationService.class, ActivationServiceImpl.class);
		} else {
			return (ActivationService) locator.locateService(ActivationService.class);
		}
	}
	
	public CloudMetadataCacheService getCloudMetadataCacheService() throws ConnectivityServiceException {
		ServiceLocator locator = context.getServiceLocator();
		if (locator == null) {
			return getServiceProxy(CloudMetadataCacheService.class, CloudMetadataCacheServiceImpl.class);
		} else {
			return (CloudMetadataCacheService) locator.locateService(CloudMetadataCacheService.class);
		}		
	}
	
	/**
	 * instanceClass needs an accessible no-argument constructor; newInstance also passes on any
	 * exception that constructor throws, and the callers wrap it.
	 */
	private <T> T createProxy(Class<T> proxyClass, Class instanceClass) throws Exception {

		T proxyObject = (T) instanceClass.newInstance();
		return createProxy(proxyClass, proxyObject);

	}
	
	@SuppressWarnings("unchecked")
	private <T> T createProxy(Class<T> proxyClass, Object proxyObject) throws Exception {

		ConnectivityServiceInvocationHandler handler = new ConnectivityServiceInvocationHandler(proxyObject);

		// The proxy implements only proxyClass and is defined in that interface's class loader, so
		// casting it to the implementation class fails.
		return (T) Proxy.newProxyInstance(proxyClass.getClassLoader(), new Class<?>[] { proxyClass }, handler);
	}
	
	/**
	 * One handler per proxy, holding the implementation instance that calls are forwarded to.
	 */
	private class ConnectivityServiceInvocationHandler<T> implements InvocationHandler {

		private T target;

		public ConnectivityServiceInvocationHandler(T target) {
			this.target = target;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

			try {
				// Inject the context before every method call.
				ConnectivityServiceContextHolder.setContext(context);

				// Object methods such as toString, equals and hashCode also pass through here and
				// reach the target.
				return method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}

}

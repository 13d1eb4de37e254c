package oracle.cloud.connectivity.services;

import java.util.Locale;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import oracle.cloud.connectivity.ConnectivityServiceContext;

/**
 * REST service for handling adapter list request. 
 * 
 */
@Path ("/registry/1.0.0/adapterRegistry")
public class AdapterRegistrationResource {
    
    @Context
    UriInfo uriInfo;
    
    private AdapterRegistrationService registrationService;
    

    // Every construction builds a SYSTEM context and scans and registers all adapters. A
    // ConnectivityServiceException is printed and swallowed, so the resource is still created.
    public AdapterRegistrationResource () {
        try {
            ConnectivityServiceContext serviceContext = new ConnectivityServiceContext("SYSTEM", Locale.getDefault());
            configureDynamicDeployment(serviceContext);

            ConnectivityServiceFactory factory = new ConnectivityServiceFactory(serviceContext);
            registrationService = factory.getAdapterRegistrationService();
            registrationService.registerAdapters();
        } catch (ConnectivityServiceException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Helper to get the dynamic deployment status if specified in SystemProperties.
     * If not set, dynamic deployment is enabled.
     * @param serviceContext the context to add the property value too
     */
    private void configureDynamicDeployment(ConnectivityServiceContext serviceContext) {
        // When the property is unset or parses as true, dynamic deployment is switched on. Any
        // other value leaves the context key unset.
        String enableDynamicDeployment = System.getProperty(AdapterDeploymentService.ENABLE_DYNAMIC_DEPLOYMENT);
        if (enableDynamicDeployment != null) {
            if (!Boolean.parseBoolean(enableDynamicDeployment)) {
                return;
            }
        }
        serviceContext.setContextObject(AdapterDeploymentService.ENABLE_DYNAMIC_DEPLOYMENT, Boolean.TRUE);
    }

    // The body is always an empty string.
    @GET @Produces("text/html")
    public String getRegisteredAdaptersHTML() {
        return "";
    }
}

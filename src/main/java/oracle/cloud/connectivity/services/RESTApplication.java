/*
 * Hands the JAX-RS runtime its REST resources and a Jersey GZip encoder as singleton instances,
 * and on class load installs a JVM-wide URL stream handler factory. URL.setURLStreamHandlerFactory
 * may be called at most once per JVM, so class initialization fails with an Error if a factory has
 * already been set elsewhere.
 */
package oracle.cloud.connectivity.services;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

import oracle.cloud.connectivity.rest.AgentArtifactsResource;
import oracle.cloud.connectivity.rest.AgentArtifactsResourceV2;
import oracle.cloud.connectivity.rest.AgentDefinitionResource;
import oracle.cloud.connectivity.rest.AgentICSComputeInfo;
import oracle.cloud.connectivity.rest.AgentInfoResource;
import oracle.cloud.connectivity.rest.AgentInstanceResource;
import oracle.cloud.connectivity.rest.AgentLogResource;
import oracle.cloud.connectivity.rest.AgentMonitoringResource;
import oracle.cloud.connectivity.rest.OMSInfoResource;
import oracle.cloud.connectivity.rest.VirtualFileSystemResource;

import org.glassfish.jersey.message.GZipEncoder;

public class RESTApplication extends Application {
    static {
        // ccapi:// URLs are opened by sun.net.www.protocol.ccapi.Handler; other protocols keep the JDK's handlers.
        URL.setURLStreamHandlerFactory(p -> "ccapi".equals(p) ? new sun.net.www.protocol.ccapi.Handler() : null);
    }

    /**
     * Each call builds new instances of every resource. GZipEncoder is included so that entities
     * can be gzip-encoded and decoded, and it sits in the same set as the resources.
     */
    public Set<Object> getSingletons() {
        Set<Object> singletons = new HashSet<Object>();
        singletons.add(new AdapterRegistrationResource());
        singletons.add(new AgentInstanceResource());
        singletons.add(new AgentInfoResource());
        singletons.add(new OMSInfoResource());
        singletons.add(new AgentDefinitionResource());
        singletons.add(new AgentMonitoringResource());
        singletons.add(new AgentArtifactsResource());
        singletons.add(new AgentArtifactsResourceV2());
        singletons.add(new ApplicationTypesResource());
        singletons.add(new ApplicationInstancesResource());
        singletons.add(new AgentICSComputeInfo());
        singletons.add(new AgentLogResource());
        singletons.add(new VirtualFileSystemResource());
        singletons.add(new GZipEncoder());
        return singletons;
    }
}

/*
 * Registers the REST resources with the JAX-RS runtime as singletons. Each call to getSingletons
 * builds a fresh set holding one new instance of each of five resource classes, so all requests to
 * a given resource are handled by that one shared object and must not rely on per-request state
 * kept in its fields.
 */
package oracle.cloud.connectivity.rest;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class AdapterRESTApplication extends Application {

    public AdapterRESTApplication() {
    }


    @Override
    public Set<Object> getSingletons() {
        Set<Object> singletons = new HashSet<Object>();

        AdapterDeploymentsResource adapterDeploymentsResource = new AdapterDeploymentsResource();
        AdapterCollectionResource adapterCollectionsResource = new AdapterCollectionResource();
        ConnectivityV1Resource connectivityV1Resource = new ConnectivityV1Resource();
        AdapterScanResource adapterScanResource = new AdapterScanResource();
        AdapterPlatformResource adapterPlatformResource = new AdapterPlatformResource();

        singletons.add(connectivityV1Resource);
        singletons.add(adapterDeploymentsResource);
        singletons.add(adapterCollectionsResource);
        singletons.add(adapterScanResource);
        singletons.add(adapterPlatformResource);

        return singletons;
    }
}

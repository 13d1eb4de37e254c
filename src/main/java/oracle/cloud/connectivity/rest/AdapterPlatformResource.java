/*
 * Serves adapter platform data as JSON under v1/platforms: it lists all platforms, lists the
 * adapters for one platform, lists the platforms for one adapter, and returns a static adapter
 * catalog bundled on the classpath. The three lookup endpoints follow one path: each builds a
 * ConnectivityServiceFactory from the caller's SecurityContext and servlet request, asks it for a
 * PlatformTypeService, and returns the service's list as the response entity. A
 * ConnectivityServiceException from any lookup becomes a server error carrying
 * ERR_ADAPTERS_SEARCH. The catalog endpoint uses no service and answers 404 when its resource is
 * absent.
 */
package oracle.cloud.connectivity.rest;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import oracle.cloud.connectivity.Adapter;
import oracle.cloud.connectivity.Platform;
import oracle.cloud.connectivity.services.ConnectivityServiceException;
import oracle.cloud.connectivity.services.ConnectivityServiceFactory;
import oracle.cloud.connectivity.services.PlatformTypeService;
import oracle.cloud.connectivity.services.ServiceUtils;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudAdapterErrorCode;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;

@Path("v1/platforms")
public class AdapterPlatformResource extends AbstractRESTResource {
    @Context UriInfo uriInfo;
    
    public AdapterPlatformResource() {
    }

    
    @GET
    @Produces("application/json")
    public Response getAllPlatforms(@Context SecurityContext sc, @Context HttpServletRequest request){
        // The factory is built before the try, so a failure in createServiceFactory is not mapped
        // to ERR_ADAPTERS_SEARCH; only a ConnectivityServiceException thrown inside the block is.
        ConnectivityServiceFactory serviceFactory = createServiceFactory(sc, request);
        
        try {
            PlatformTypeService platformTypeService = serviceFactory.getPlatformTypeService();
            List<Platform> platforms = platformTypeService.getPlatforms();
            uriInfo.getAbsolutePathBuilder().build();
            return Response.ok().entity(platforms).build();
        } catch (ConnectivityServiceException e) {
            ErrorDetail errorDetail = ErrorDetail.create(CloudAdapterErrorCode.ERR_ADAPTERS_SEARCH, e);
            return createServerError(errorDetail);
        }
    }
    
    
    @GET
    @Produces("application/json")
    @Path("metadata-catalog")
    public Response getAllAdapters() {
            // The resource is loaded from the root of the classpath, so the JSON must be packaged
            // as META-INF/connectivity-adapters.json; a null stream means it is not there, and the
            // method falls through to the 404 below.
            InputStream is = 
                    getClass().getResourceAsStream("/META-INF/connectivity-adapters.json");
            if (is != null) {
                try {
                    byte[] b = ServiceUtils.readAllBytes(is);
                    // The bytes are decoded as UTF-8 and returned as one string, so the file
                    // content is sent as it is, with no parsing or validation.
                    return Response.ok().entity(new String(b, "UTF-8")).build();
                }
                catch (IOException e) {
                    return Response.status(500).entity(e).build();
                }
                finally {
                    // This runs on both the success path and the IOException path; a failure to
                    // close is ignored so that it cannot replace the response already chosen.
                    try {
                        is.close();
                    }
                    catch (IOException e) {
                    }
                }
            }
            return Response.status(404).build();
        }
    

    @GET
    @Produces("application/json")
    @Path("{platformId}/adapters")
    public Response getAdapterByPlatform(@PathParam("platformId") String platformId,
                                            @Context SecurityContext sc, @Context HttpServletRequest request){
        ConnectivityServiceFactory serviceFactory = createServiceFactory(sc, request);
        
        try {
            PlatformTypeService platformTypeService = serviceFactory.getPlatformTypeService();
            // platformId comes straight from the URL segment; for example, GET
            // v1/platforms/abc/adapters looks up the adapters for "abc".
            List<Adapter> adapters = platformTypeService.findAdapterByPlatform(platformId);
            uriInfo.getAbsolutePathBuilder().build();
            return Response.ok().entity(adapters).build();
        } catch (ConnectivityServiceException e) {
            ErrorDetail errorDetail = ErrorDetail.create(CloudAdapterErrorCode.ERR_ADAPTERS_SEARCH, e);
            return createServerError(errorDetail);
        }
    }
    
    
    @GET
    @Produces("application/json")
    @Path("adapters/{adapterID}")
    public Response getPlatformsForAdapter(@PathParam("adapterID") String adapterID,
                                            @Context SecurityContext sc, @Context HttpServletRequest request){
        ConnectivityServiceFactory serviceFactory = createServiceFactory(sc, request);
        
        try {
            PlatformTypeService platformTypeService = serviceFactory.getPlatformTypeService();
            List<Platform> platforms = platformTypeService.findPlatformByAdapter(adapterID);
            uriInfo.getAbsolutePathBuilder().build();
            return Response.ok().entity(platforms).build();
        } catch (ConnectivityServiceException e) {
            ErrorDetail errorDetail = ErrorDetail.create(CloudAdapterErrorCode.ERR_ADAPTERS_SEARCH, e);
            return createServerError(errorDetail);
        }
    }
    
    
}

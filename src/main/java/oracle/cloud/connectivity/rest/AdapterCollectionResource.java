/*
 * Serves read-only JSON views of the registered adapter types under v1/adapters: one GET lists
 * every type and another returns a single type by name. Each request builds its own
 * ConnectivityServiceFactory from the caller's principal and locale through the base class, asks
 * it for the ApplicationTypesService and does the lookup there. Service and persistence failures
 * both become a 500 response with the adapter-search error code, and a type that is not found
 * becomes a 404.
 */
package oracle.cloud.connectivity.rest;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import oracle.cloud.connectivity.ApplicationType;
import oracle.cloud.connectivity.persistence.PersistenceException;
import oracle.cloud.connectivity.services.ApplicationTypesService;
import oracle.cloud.connectivity.services.ConnectivityServiceException;
import oracle.cloud.connectivity.services.ConnectivityServiceFactory;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudAdapterErrorCode;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;

@Path("v1/adapters")
public class AdapterCollectionResource extends AbstractRESTResource {

  @Context UriInfo uriInfo;

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response getAllAdapters(@Context SecurityContext sc, @Context HttpServletRequest request) {

    ConnectivityServiceFactory serviceFactory = createServiceFactory(sc, request);
    try {

      ApplicationTypesService applicationTypesService = serviceFactory.getApplicationTypesService();

      List<ApplicationType> adapters = applicationTypesService.findAllApplicationTypes();
      addLinks(adapters);

      // The anonymous GenericEntity subclass keeps the List<ApplicationType> element type, which
      // erasure would otherwise lose, so the message writer can serialize the list.
      GenericEntity<List<ApplicationType>> entity = new GenericEntity<List<ApplicationType>>(adapters) {
      };
      return Response.ok().entity(entity).build();
    }
    catch (ConnectivityServiceException e) {
      // Both exception kinds yield the same search error with no message parameters.
      ErrorDetail errorDetail = ErrorDetail.create(CloudAdapterErrorCode.ERR_ADAPTERS_SEARCH, e, new String[0]);
      return createServerError(errorDetail);
    } catch (PersistenceException e) {
      ErrorDetail errorDetail = ErrorDetail.create(CloudAdapterErrorCode.ERR_ADAPTERS_SEARCH, e, new String[0]);
      return createServerError(errorDetail);
    }
  }

  @GET
  @Path("{adapterID}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response getAdapter(@PathParam("adapterID") String adapterID, @Context SecurityContext sc, @Context HttpServletRequest request) {

    ConnectivityServiceFactory serviceFactory = createServiceFactory(sc, request);
    try {

      ApplicationTypesService applicationTypesService = serviceFactory.getApplicationTypesService();

      // The adapterID path segment is matched as the type's name, so GET v1/adapters/{adapterID}
      // looks up by name.
      ApplicationType applicationType = applicationTypesService.findApplicationTypeByName(adapterID);
      if (applicationType == null) {
        // No cause is attached, and the requested ID is the only parameter of the not-found
        // message.
        ErrorDetail detail = ErrorDetail.create(CloudAdapterErrorCode.ERR_ADAPTER_NOTFOUND, null, new String[] { adapterID });
        return createNotFoundError(detail);
      }
      // addLinks runs only when a type was found.
      addLinks(applicationType);
      return Response.ok().entity(applicationType).build();
    }
    catch (ConnectivityServiceException e) {
      ErrorDetail errorDetail = ErrorDetail.create(CloudAdapterErrorCode.ERR_ADAPTERS_SEARCH, e, new String[0]);
      return createServerError(errorDetail);
    } catch (PersistenceException e) {
      ErrorDetail errorDetail = ErrorDetail.create(CloudAdapterErrorCode.ERR_ADAPTERS_SEARCH, e, new String[0]);
      return createServerError(errorDetail);
    }
  }

  // Adds no links yet.
  private void addLinks(List<ApplicationType> adapters) {
  }

  // Adds no links yet.
  private void addLinks(ApplicationType adapter) {
  }

}

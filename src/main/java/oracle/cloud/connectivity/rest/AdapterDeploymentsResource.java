/*
 * JAX-RS resource for adapter deployments. Each call gets an AdapterDeploymentService from a
 * ConnectivityServiceFactory, turns every AdapterDeployment it returns into an
 * AdapterDeploymentResourceBean with a self link to that version's DELETE address, and maps a
 * ConnectivityServiceException to an error response. The POST and DELETE calls first check
 * isUserAuthorized and answer 403 with no body when it fails; the two GET calls do not check it.
 */
package oracle.cloud.connectivity.rest;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.services.AdapterDeployment;
import oracle.cloud.connectivity.services.AdapterDeploymentService;
import oracle.cloud.connectivity.services.ConnectivityServiceException;
import oracle.cloud.connectivity.services.ConnectivityServiceFactory;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudAdapterErrorCode;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;

/**
 * Adapter archives deployed on this server: list them, deploy one (the archive bytes are the
 * request body, its file name the "name" query parameter) and undeploy one version. Relative to
 * the JAX-RS application path.
 */
@Path("v1/deployments")
public class AdapterDeploymentsResource extends AbstractRESTResource {

  /**
   * Every self link, of the collection and of each bean, is built from this injected request URI
   * info.
   */
  @Context UriInfo uriInfo;

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response getDeployments(@Context SecurityContext sc, @Context HttpServletRequest request) {
    try {
      AdapterDeploymentService service = createServiceFactory(sc, request).getAdapterDeploymentService();
      return Response.ok().entity(createCollection(service.listDeployments(), request.getLocale())).build();
    } catch (ConnectivityServiceException e) {
      // Any service failure while listing is reported with the search error code and no message
      // arguments.
      ErrorDetail errorDetail = ErrorDetail.create(CloudAdapterErrorCode.ERR_ADAPTERS_SEARCH, e, new String[0]);
      return createServerError(errorDetail);
    }
  }

  @GET
  @Path("{adapterID}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response getAdapterDeployments(@PathParam("adapterID") String adapterID, @Context SecurityContext sc, @Context HttpServletRequest request) {
    try {
      AdapterDeploymentService service = createServiceFactory(sc, request).getAdapterDeploymentService();
      return Response.ok().entity(createCollection(service.listDeployments(adapterID), request.getLocale())).build();
    } catch (ConnectivityServiceException e) {
      ErrorDetail errorDetail = ErrorDetail.create(CloudAdapterErrorCode.ERR_ADAPTERS_SEARCH, e, new String[0]);
      return createServerError(errorDetail);
    }
  }

  @POST
  @Consumes(MediaType.APPLICATION_OCTET_STREAM)
  @Produces(MediaType.APPLICATION_JSON)
  public Response deployAdapter(@QueryParam("name") String name, byte[] content, @Context SecurityContext sc, @Context HttpServletRequest request) {
    // Checked before the service is reached, so an unauthorized upload is refused and nothing is
    // deployed.
    if (!isUserAuthorized()) {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    try {
      // An uploaded archive is scanned; a failed scan links its report on this server.
      ConnectivityServiceContext context = new ConnectivityServiceContext(getUserName(sc), request.getLocale());
      context.setAdapterValidationEnabled(true);
      StringBuffer url = request.getRequestURL();
      context.setServiceRequest(url.substring(0, url.length() - request.getRequestURI().length()));
      AdapterDeploymentService service = new ConnectivityServiceFactory(context).getAdapterDeploymentService();
      // A missing name query parameter reaches the service as null.
      AdapterDeployment deployment = service.deployAdapter(name, content);
      logInfo("Deployed adapter archive " + name + " as " + deployment.getAdapterID());
      AdapterDeploymentResourceBean bean = createBean(deployment, request.getLocale());
      // Answers 201 with a Location header holding the DELETE address of the new version, and the
      // bean as body.
      return Response.created(getDeploymentURI(deployment)).entity(bean).build();
    } catch (ConnectivityServiceException e) {
      logError("Unable to deploy adapter archive " + name, e);
      return createDeploymentError(e, name);
    }
  }

  @DELETE
  @Path("{adapterID}/{version}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response undeployAdapter(@PathParam("adapterID") String adapterID, @PathParam("version") String version, @Context SecurityContext sc,
      @Context HttpServletRequest request) {
    if (!isUserAuthorized()) {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    try {
      AdapterDeploymentService service = createServiceFactory(sc, request).getAdapterDeploymentService();
      AdapterDeployment deployment = service.undeploy(adapterID, version);
      // No deployment matched the id and version.
      if (deployment == null) {
        // Not found is reported with the adapter id only, not the version.
        ErrorDetail detail = ErrorDetail.create(CloudAdapterErrorCode.ERR_ADAPTER_NOTFOUND, null, new String[] { adapterID });
        return createNotFoundError(detail);
      }
      logInfo("Undeployed adapter " + adapterID + " version " + version);
      return Response.ok().entity(createBean(deployment, request.getLocale())).build();
    } catch (ConnectivityServiceException e) {
      logError("Unable to undeploy adapter " + adapterID + " version " + version, e);
      return createDeploymentError(e, adapterID);
    }
  }

  /**
   * Wraps each deployment as a bean with its own self link; the collection's self link comes from
   * createLink with uriInfo and an empty relative path.
   */
  private ResourceCollectionBean<AdapterDeploymentResourceBean> createCollection(Set<AdapterDeployment> deployments, Locale locale) {
    List<AdapterDeploymentResourceBean> items = new ArrayList<AdapterDeploymentResourceBean>();
    for (AdapterDeployment deployment : deployments) {
      items.add(createBean(deployment, locale));
    }
    ResourceCollectionBean<AdapterDeploymentResourceBean> collection = new ResourceCollectionBean<AdapterDeploymentResourceBean>();
    collection.setItems(items);
    collection.addLink(createLink("self", uriInfo, ""));
    return collection;
  }

  /**
   * The self link names the DELETE address of this version; the other fields come from the bean
   * constructor with the caller's locale.
   */
  private AdapterDeploymentResourceBean createBean(AdapterDeployment deployment, Locale locale) {
    AdapterDeploymentResourceBean bean = new AdapterDeploymentResourceBean(deployment, locale, uriInfo);
    Link link = new Link();
    link.setRel("self");
    link.setHref(getDeploymentURI(deployment).toString());
    bean.addLink(link);
    return bean;
  }

  /**
   * Example: .../v1/deployments/abc/1.0, the address that undeploys version 1.0 of adapter abc.
   */
  private URI getDeploymentURI(AdapterDeployment deployment) {
    // The adapter id and the version text fill the two template segments in that order; build
    // encodes both into the path.
    return uriInfo.getBaseUriBuilder().path(AdapterDeploymentsResource.class).path("{adapterID}/{version}")
        .build(deployment.getAdapterID(), deployment.getVersion().getVersion());
  }
}

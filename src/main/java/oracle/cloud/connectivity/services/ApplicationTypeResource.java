/*
 * Serves one application type as a JAX-RS sub-resource over the static applicationTypes map held
 * by ApplicationTypesResource. GET reads an entry and attaches a self link, DELETE removes it, and
 * PUT either replaces it or stores a new one. Every instance reads and writes that same shared
 * map, so a change made through one id is seen by all later requests.
 */
package oracle.cloud.connectivity.services;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import oracle.cloud.connectivity.ApplicationType;
import oracle.cloud.connectivity.rest.ApplicationTypeResourceBean;
import oracle.cloud.connectivity.rest.Link;

public class ApplicationTypeResource
{
  @Context
  private UriInfo uriInfo;
  /**
   * The map key this instance addresses, fixed at construction and used by every handler.
   */
  private String id;

  public ApplicationTypeResource(String id, UriInfo uriInfo)
  {
    this.id = id;
    this.uriInfo = uriInfo;
  }

  /**
   * Replaces any existing link list with a single self link pointing at the request's absolute
   * path, set on the stored bean itself so the map entry keeps it.
   */
  private void addLinksToResource(ApplicationTypeResourceBean resource)
  {
    Link link = new Link();
    link.setHref(this.uriInfo.getAbsolutePath().toString());
    link.setRel("self");
    List<Link> links = new ArrayList<Link>();
    links.add(link);
    resource.setLink(links);
  }

  @GET
  @Produces( {"application/json", "application/xml"})
  public ApplicationTypeResourceBean getApplicationType()
  {
    ApplicationTypeResourceBean bean = ApplicationTypesResource.applicationTypes.get(this.id);
    if (bean != null) {
      addLinksToResource(bean);
      return bean;
    }
    // An absent id ends in NotFoundException, which JAX-RS turns into a 404 response.
    throw new NotFoundException("No ApplicationType found with ID " + this.id);
  }

  @DELETE
  public void deleteApplicationType()
  {
    ApplicationType applicationType = ApplicationTypesResource.applicationTypes
      .remove(this.id);
    // remove returns null only when nothing was stored under the id, and that is the only case
    // reported as not found.
    if (applicationType == null)
      throw new NotFoundException("Unable to delete. No ApplicationType found with ID " + 
        this.id);
  }

  @PUT
  @Consumes( {"application/json", "application/xml"})
  public Response createOrUpdateApplicationType(ApplicationTypeResourceBean newType)
  {
    Response response = null;
    // Only an addressed id already in the map updates in place, the body taking that id, and
    // answers 204. Any other PUT is stored under a fresh random UUID and answered 201 with its
    // location.
    if (ApplicationTypesResource.applicationTypes.containsKey(this.id))
    {
      newType.setId(this.id);
      ApplicationTypesResource.applicationTypes.put(this.id, newType);
      response = Response.noContent().build();
    } else {
      String uuid = UUID.randomUUID().toString();
      newType.setId(uuid);
      ApplicationTypesResource.applicationTypes.put(uuid, newType);
      // For a request path /types/abc, resolve replaces the last segment, giving a Location of
      // /types/ followed by the new UUID.
      response = Response.created(
        this.uriInfo.getAbsolutePath().resolve(uuid)).build();
    }
    return response;
  }

}

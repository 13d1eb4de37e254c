/*
 * Routes each application type id under the versioned types path to a new ApplicationTypeResource,
 * while the types themselves sit in a static map shared across requests.
 */
package oracle.cloud.connectivity.services;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import oracle.cloud.connectivity.rest.ApplicationTypeResourceBean;

/**
 * Application types kept in memory, by id. Each {id} is served by an ApplicationTypeResource.
 */
@Path(ServiceConstants.CURRENT_VERSION + "/" + ServiceConstants.APPLICATION_TYPES_PATH)
public class ApplicationTypesResource
{
  /**
   * Static, so every request and resource instance sees the same map.
   */
  static Map<String, ApplicationTypeResourceBean> applicationTypes = new HashMap<String, ApplicationTypeResourceBean>();

  /**
   * Has no HTTP method annotation, so JAX-RS treats it as a sub-resource locator and hands the
   * rest of the request to the returned object.
   */
  @Path("{id}")
  public ApplicationTypeResource getApplicationTypeResource(@PathParam("id") String id, @Context UriInfo uriInfo)
  {
    return new ApplicationTypeResource(id, uriInfo);
  }
}

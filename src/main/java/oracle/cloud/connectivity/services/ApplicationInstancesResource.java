package oracle.cloud.connectivity.services;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import oracle.cloud.connectivity.rest.ApplicationInstanceResourceBean;

/**
 * Application instances kept in memory, listed by the id of their application type. Each {id} is
 * served by an ApplicationInstanceResource.
 */
@Path(ServiceConstants.CURRENT_VERSION + "/applicationInstances")
public class ApplicationInstancesResource {
  static Map<String, List<ApplicationInstanceResourceBean>> applicationInstanceMap =
    new HashMap<String, List<ApplicationInstanceResourceBean>>();

  @Path("{id}")
  public ApplicationInstanceResource getApplicationInstanceResource(@PathParam("id") String id, @Context UriInfo uriInfo) {
    return new ApplicationInstanceResource(uriInfo, id);
  }
}

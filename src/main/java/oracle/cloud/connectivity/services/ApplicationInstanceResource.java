/*
 * JAX-RS sub-resource for one application instance, identified by the id given at construction. It
 * works on the static map ApplicationInstancesResource.applicationInstanceMap, which maps an
 * application type id to a list of instance beans. Lookups and deletes scan every list in that
 * map, and PUT checks the type against ApplicationTypesResource.applicationTypes before adding or
 * replacing a bean.
 */
package oracle.cloud.connectivity.services;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import oracle.cloud.connectivity.rest.ApplicationInstanceResourceBean;

public class ApplicationInstanceResource {
  /**
   * Compared with equals against each bean's id; beans with a null id never match.
   */
  String id;
  /**
   * Also assigned by the constructor, so it is available even when no injection takes place.
   */
  @Context
  UriInfo uriInfo;

  public ApplicationInstanceResource(UriInfo uriInfo, String id) {
    this.uriInfo = uriInfo;
    this.id = id;
  }


  /**
   * Responds 404 when no bean in any list has this id.
   */
  @GET
  @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  public ApplicationInstanceResourceBean getApplicationInstance() {
    ApplicationInstanceResourceBean bean = findApplicationInstance();
    if (bean == null) {
      throw new NotFoundException("No ApplicationInstance found with id " + id);
    }
    return bean;
  }

  /**
   * Every matching bean in every list is removed, not just the first. The iterator's remove avoids
   * ConcurrentModificationException during the scan. Responds 404 only when nothing matched.
   */
  @DELETE
  @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  public void deleteApplicationInstance() {
    boolean foundAndDeleted = false;
    for (List<ApplicationInstanceResourceBean> beans : ApplicationInstancesResource.applicationInstanceMap.values()) {
      for (Iterator<ApplicationInstanceResourceBean> it = beans.iterator(); it.hasNext();) {
        ApplicationInstanceResourceBean bean = it.next();
        if (bean.getId() != null && bean.getId().equals(id)) {
          it.remove();
          foundAndDeleted = true;
        }
      }
    }
    if (!foundAndDeleted) {
      throw new NotFoundException("Could not delete ApplicationInstance. No Instance found ");
    }
  }

  /**
   * Returns the first match in the map's value iteration order, or null when there is none.
   */
  private ApplicationInstanceResourceBean findApplicationInstance() {
    for (List<ApplicationInstanceResourceBean> beans : ApplicationInstancesResource.applicationInstanceMap.values()) {
      for (ApplicationInstanceResourceBean bean : beans) {
        if (bean.getId() != null && bean.getId().equals(id)) {
          return bean;
        }
      }
    }
    return null;
  }

  @PUT
  @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  @Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  public Response createOrUpdateApplicationInstance(ApplicationInstanceResourceBean bean) {
    String applicationTypeID = bean.getApplicationType();
    Response response = null;
    // An unknown application type yields 400 and leaves the map unchanged.
    if (!ApplicationTypesResource.applicationTypes.containsKey(applicationTypeID)) {
      response = Response.status(Status.BAD_REQUEST).build();
    } else {
      ApplicationInstanceResourceBean instance = findApplicationInstance();
      List<ApplicationInstanceResourceBean> instanceBeans =
        ApplicationInstancesResource.applicationInstanceMap.get(applicationTypeID);
      // The list for a type is created on the first PUT for that type.
      if (instanceBeans == null) {
        instanceBeans = new ArrayList<ApplicationInstanceResourceBean>();
        ApplicationInstancesResource.applicationInstanceMap.put(applicationTypeID, instanceBeans);
      }
      // The instance takes the id from the path. A new one returns 201 with the request URI as its
      // location. An existing one is replaced and returns 204.
      bean.setId(id);
      if (instance == null) {
        instanceBeans.add(bean);
        response = Response.created(uriInfo.getAbsolutePath()).build();
      } else {
        // The old bean is removed from the list of its own stored type, which can differ from the
        // new one. For example, a bean stored under T1 and PUT with type T2 leaves T1's list and
        // joins T2's list.
        ApplicationInstancesResource.applicationInstanceMap.get(instance.getApplicationType()).remove(instance);
        instanceBeans.add(bean);
        response = Response.noContent().build();
      }
    }
    return response;
  }
}

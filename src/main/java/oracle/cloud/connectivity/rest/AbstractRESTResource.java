/*
 * Base class for the JAX-RS resources. Subclasses use it to build a ConnectivityServiceFactory
 * from the caller's principal name and request locale, and to turn service failures into HTTP
 * responses that carry an ErrorDetail entity. It also builds links relative to the request path
 * and checks application roles. Error codes are sorted into two static sets filled once at class
 * load, and createDeploymentError looks a failure's code up in them to pick the status.
 * isUserAuthorized reads the subject bound to the current thread through SubjectUtil, not the
 * SecurityContext that the other helpers take.
 */
package oracle.cloud.connectivity.rest;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.services.ConnectivityServiceException;
import oracle.cloud.connectivity.services.ConnectivityServiceFactory;
import oracle.security.jps.principals.JpsApplicationRole;
import oracle.security.jps.util.JpsAuth;
import oracle.security.jps.util.SubjectUtil;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudAdapterErrorCode;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;

public abstract class AbstractRESTResource {

  private static final Logger LOGGER = Logger.getLogger("oracle.soa.adapter.cloud");

  private static String ROLE_ICS_DEVELOPER = "integrationservicedeveloper";

  private static String ROLE_ICS_RUNTIME = "integrationserviceruntime";

  private static String ROLE_ICS_ADMIN = "integrationserviceadmin";

  /**
   * isUserAuthorized checks these roles in this order. A match on any one grants access, so the
   * order only decides which role ends the search.
   */
  private static String PERMITTED_ROLES[] = { ROLE_ICS_ADMIN, ROLE_ICS_DEVELOPER, ROLE_ICS_RUNTIME };

  private static String ICS_WEB_APP = "icswebapp";

  /**
   * The single application stripe whose granted roles are searched.
   */
  private static Set<String> APPLICATION_STRIPES = new HashSet<String>(Arrays.asList(ICS_WEB_APP));

  /**
   * Filled once in the static block below, and codes in this set map to 400 in
   * createDeploymentError. Because the set is public, changes made through it alter that mapping
   * for every subclass.
   */
  public static Set<String> CLIENT_ERROR_CODES = new HashSet<String>();

  /**
   * Codes in this set map to 500, and so do codes found in neither set.
   */
  public static Set<String> SERVER_ERROR_CODES = new HashSet<String>();

  static {
    // Each entry is built by formatErrorCode, so "0011" becomes "CASDK-0011".
    // ErrorDetail.getErrorCode must return that exact form for a match.
    CLIENT_ERROR_CODES.add(formatErrorCode("0011"));
    CLIENT_ERROR_CODES.add(formatErrorCode("0012"));
    CLIENT_ERROR_CODES.add(formatErrorCode("0013"));
    CLIENT_ERROR_CODES.add(formatErrorCode("0014"));
    CLIENT_ERROR_CODES.add(formatErrorCode("0015"));
    CLIENT_ERROR_CODES.add(formatErrorCode("0019"));
    SERVER_ERROR_CODES.add(formatErrorCode("0016"));
    SERVER_ERROR_CODES.add(formatErrorCode("0017"));
  }

  private static String formatErrorCode(String code) {
    return "CASDK" + "-" + code;
  }

  /**
   * Log error
   * 
   * @param message
   * @param t
   */
  protected void logError(String message, Throwable t) {
    // Logs only when SEVERE is enabled on the shared "oracle.soa.adapter.cloud" logger, and the
    // throwable is attached to the record.
    if (LOGGER.isLoggable(Level.SEVERE)) {
      LOGGER.log(Level.SEVERE, message, t);
    }
  }

  /**
   * Log info
   * 
   * @param message
   */
  protected void logInfo(String message) {
    if (LOGGER.isLoggable(Level.INFO)) {
      LOGGER.info(message);
    }
  }

  /**
   * Log debug message
   * 
   * @param message
   */
  protected void logDebug(String message) {
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.fine(message);
    }
  }

  /**
   * Returns null when there is no security context or it carries no principal. Callers pass that
   * null on into the service context.
   */
  protected String getUserName(SecurityContext sc) {
    String username = null;
    if (sc != null && sc.getUserPrincipal() != null) {
      username = sc.getUserPrincipal().getName();
    }
    return username;
  }

  /**
   * Create deployment error
   * 
   * @param e
   * @param deployedName
   * @return Response
   */
  protected Response createDeploymentError(ConnectivityServiceException e, String deployedName) {
    // A detail attached to the exception is sent back as is, and its code picks the status. For
    // example, "CASDK-0012" gives 400, while "CASDK-0016" or any unlisted code gives 500.
    ErrorDetail detail = e.getErrorDetail();
    if (detail != null) {
      String errorCode = detail.getErrorCode();
      if (CLIENT_ERROR_CODES.contains(errorCode)) {
        return Response.status(Response.Status.BAD_REQUEST).entity(detail).build();
      } else if (SERVER_ERROR_CODES.contains(errorCode)) {
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(detail).build();
      } else {
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(detail).build();
      }
    }
    // When the exception has no detail, a generic upload error is built from the deployed name and
    // the exception message, and returned with status 500.
    detail = ErrorDetail.create(CloudAdapterErrorCode.ERR_GENERIC_UPLOAD, e, new String[] { deployedName, e.getMessage() });
    return Response.serverError().entity(detail).build();
  }

  /**
   * Create NOT_FOUND error
   * 
   * @param detail
   * @return Response
   */
  protected Response createNotFoundError(ErrorDetail detail) {
    // Unlike createDeploymentError, this helper and createServerError set the JSON media type
    // explicitly on the response.
    return Response.status(Response.Status.NOT_FOUND).entity(detail).type(MediaType.APPLICATION_JSON).build();
  }

  /**
   * Create SERVER_ERROR error
   * 
   * @param detail
   * @return Response
   */
  protected Response createServerError(ErrorDetail detail) {
    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(detail).type(MediaType.APPLICATION_JSON).build();
  }

  /**
   * Create Link
   * 
   * @param relation
   * @param uriInfo
   * @param path
   * @return Link
   */
  protected Link createLink(String relation, UriInfo uriInfo, String path) {
    // Appends path to the request's absolute path. A request to .../v1/adapters with path "x"
    // gives .../v1/adapters/x.
    URI uri = uriInfo.getAbsolutePathBuilder().path(path).build();

    Link link = new Link();
    link.setRel(relation);
    link.setHref(uri.toString());
    return link;
  }

  protected ConnectivityServiceFactory createServiceFactory(SecurityContext sc, HttpServletRequest request) {
    String username = getUserName(sc);
    // request must not be null because its locale is read here. That locale travels with the user
    // name into the service context.
    ConnectivityServiceContext serviceContext = new ConnectivityServiceContext(username, request.getLocale());
    return new ConnectivityServiceFactory(serviceContext);
  }

  /**
   * Returns true as soon as any role granted to the current subject in the icswebapp stripe equals
   * a permitted role, ignoring case, and false when none match.
   */
  protected boolean isUserAuthorized() {
    try {
      for (String role : PERMITTED_ROLES) {
        Subject subject = SubjectUtil.getCurrentSubject();
        Set<JpsApplicationRole> roles = JpsAuth.getAllGrantedAppRoles(subject, APPLICATION_STRIPES);
        for (JpsApplicationRole appRole : roles) {
          if (appRole.getName().equalsIgnoreCase(role)) {
            return true;
          }
        }
      }
    } catch (Exception e) {
      // Any failure in the role lookup is logged together with the current subject and treated as
      // not authorized.
      LOGGER.log(Level.SEVERE, "Unable to check application role for subject [" + SubjectUtil.getCurrentSubject() + "]", e);
    }
    return false;
  }
}

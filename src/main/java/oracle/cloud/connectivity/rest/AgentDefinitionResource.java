/*
 * A JAX-RS resource under 1.0.0/agentDefinition that reads, creates, updates and deletes agent
 * definitions, and switches an agent group's transport artifacts. Each read or write method takes
 * the ConnectivityServiceContext already bound to the current thread, or builds one with the
 * default locale. It stores that context back in ConnectivityServiceContextHolder and builds a
 * ConnectivityServiceFactory from it to get the definition and instance services. GET and POST
 * report their outcome inside the returned bean, as retrieveStatus "SUCCESS" or "FAILURE" plus a
 * message. PUT, DELETE and the upgrade action report it through the HTTP status code.
 */
package oracle.cloud.connectivity.rest;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connectivity.AgentDefinition;
import oracle.cloud.connectivity.AgentDefinitionType;
import oracle.cloud.connectivity.AgentInstance;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.services.AgentDefinitionService;
import oracle.cloud.connectivity.services.AgentInstanceService;
import oracle.cloud.connectivity.services.ConnectivityServiceException;
import oracle.cloud.connectivity.services.ConnectivityServiceFactory;
import oracle.cloud.connectivity.services.util.AgentUtil;

@Path("1.0.0/agentDefinition")
public class AgentDefinitionResource {
	

	@Context
	UriInfo uriInfo;

	private static Logger logger = Logger.getLogger("oracle.soa.adapter.cloud");

    /**
     * Feature flag checked through CommonUtils.isFeatureEnabled; while it is off, GET reports
     * isHAAware as "false" whatever the stored definition holds.
     */
    private static final String AGENT_HA_FEATURE_ID = "oic.adapter.connectivity-agent.ha";

	@SuppressWarnings("unchecked")
	@GET
	@Path("{agentDefinitionID}")
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public AgentDefinitionResourceBean getAgentDefinition(
			@PathParam("agentDefinitionID") String agentDefinitionID) {
		// The context is reused if the holder already has one; otherwise a new context labelled
		// "AgentDefinitionCreation" is built so the factory and its services have one to work
		// with.
		ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder
				.getContext();
		if (serviceContext == null) {
			serviceContext = new ConnectivityServiceContext(
					"AgentDefinitionCreation", Locale.getDefault());
		}

		ConnectivityServiceContextHolder.setContext(serviceContext);
		ConnectivityServiceFactory factory = new ConnectivityServiceFactory(
		    serviceContext);

		AgentDefinitionService agentDefinitionService = null;
		AgentInstanceService   agentInstanceService = null;
		AgentDefinition 	   definition 		 = null;
		List<AgentInstance>    agentInstances	 = null;

		AgentDefinitionResourceBean agentDefinition = new AgentDefinitionResourceBean();
		// The flag is read before any lookup, so it is evaluated even for requests that end in
		// FAILURE.
		boolean isAgentHAFeatureEnabled = CommonUtils.isFeatureEnabled(AGENT_HA_FEATURE_ID);

		// If either service cannot be obtained, the method returns at once with FAILURE and the
		// exception message, and no lookup is attempted.
		try {
			agentDefinitionService = factory.getAgentDefinitionService();
			agentInstanceService   = factory.getAgentInstanceService();
		} catch (ConnectivityServiceException e) {
			logger.log(Level.SEVERE, "Unable to get an agent definition {0} due to {1}", new Object[] {
					agentDefinitionID, e.getMessage() });
			agentDefinition.setRetrieveStatus("FAILURE");
			agentDefinition.setMessage(e.getMessage());
			return agentDefinition;
		}

		// Both lookups share one try, so an exception from either one gives FAILURE. Instances are
		// loaded before the definition is checked, even when the definition later proves missing
		// or of another type.
		try {
			definition = agentDefinitionService.findAgentDefinitionById(agentDefinitionID);

			agentInstances = agentInstanceService.findAllAgentInstanceByAgentDefinitionId(agentDefinitionID);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to get an agent definition {0} due to {1}", new Object[] {
					agentDefinitionID, e.getMessage() });
			agentDefinition.setRetrieveStatus("FAILURE");
			agentDefinition.setMessage(e.getMessage());
			return agentDefinition;
		}

		// A definition that comes back with a null id is treated the same as no definition.
		if ((definition != null) && (definition.getId() != null)) {

			// Only CONNECTIVITY definitions are reported. Any other type gives FAILURE with a
			// message naming the requested ID.
			if (AgentDefinitionType.CONNECTIVITY.equals(definition.getType())) {

				agentDefinition.setRetrieveStatus("SUCCESS");
				agentDefinition.setMessage("Agent definition is available");
				agentDefinition.setStatus(definition.getStatus());
				agentDefinition.setName(definition.getName());
				agentDefinition.setId(definition.getId());

                // Example: the stored value is "true" but the feature is disabled, so the response
                // carries "false".
                if(isAgentHAFeatureEnabled) {
                    agentDefinition.setIsHAAware(definition.getIsHAAware());
                }
                else {
                    agentDefinition.setIsHAAware(Boolean.FALSE.toString());
                }

				// A null or empty instance list leaves agentInstances null on the bean with a
				// count of 0. Otherwise the count is the list size, so three instances give 3.
				if((agentInstances != null) && (!agentInstances.isEmpty())) {
					agentDefinition.setAgentInstances(agentInstances);
					agentDefinition.setAgentInstanceCount(agentInstances.size());
				}
				else {
					agentDefinition.setAgentInstanceCount(0);
				}

				agentDefinition.setTransporterServiceType(definition.getTransporterServiceType());

			} else {
				agentDefinition.setRetrieveStatus("FAILURE");
				agentDefinition.setMessage("Agent Definition " + agentDefinitionID
						+ " is not a connectivity agent");
			}

		} else {
			agentDefinition.setRetrieveStatus("FAILURE");
			agentDefinition.setMessage("Unable to get an agent definition corresponding to the ID :" + agentDefinitionID);
		}

		return agentDefinition;
	}

	/**
	 * The incoming bean also serves as the response: retrieveStatus and message are written onto
	 * it and it is returned.
	 */
	@POST
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public AgentDefinitionResourceBean createAgentDefinition(AgentDefinitionResourceBean agentGroup) {
		ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();

		if (serviceContext == null) {
			serviceContext = new ConnectivityServiceContext("AgentDefinitionCreation", Locale.getDefault());

		}

		ConnectivityServiceContextHolder.setContext(serviceContext);
		ConnectivityServiceFactory factory = new ConnectivityServiceFactory(serviceContext);

		AgentDefinitionService agentDefinitionService = null;
		String agentGroupID = null;

		try {

			agentDefinitionService = factory.getAgentDefinitionService();
		} catch (ConnectivityServiceException e) {
			logger.log(Level.SEVERE, "Unable to create an agent group {0} due to {1}", new Object[] {
					agentGroup.getId(),  e.getMessage() });
			agentGroup.setRetrieveStatus("FAILURE");
			agentGroup.setMessage(e.getMessage());
			return agentGroup;
		}
		// A failed create is logged and its message is copied to the bean, but the method does not
		// return here. agentGroupID stays null, so the check below marks the bean FAILURE.
		try {
		    agentGroupID = agentDefinitionService.createAgentDefinition(agentGroup);
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Unable to register an agent group {0} due to {1}", new Object[] {
					agentGroup.getId(), e.getMessage() });
			agentGroup.setMessage(e.getMessage());
		}

		// Success depends only on whether the service returned a non-null ID.
		if(agentGroupID == null)
		{
			agentGroup.setRetrieveStatus("FAILURE");
		}
		else {
			agentGroup.setRetrieveStatus("SUCCESS");	
		}

		return agentGroup;
	}

	/**
	 * Form-encoded action that relies on neither the service context nor the factory.
	 * isUpgrade=true calls AgentUtil.upgradeAgentGroupToAqArtifacts and false calls
	 * upgradeAgentGroupToOmcsArtifacts.
	 */
	@SuppressWarnings("unused")
	@POST
	@Path("/upgrade")
	@Produces(
			  { javax.ws.rs.core.MediaType.APPLICATION_XML,
			    javax.ws.rs.core.MediaType.APPLICATION_JSON })
	@Consumes("application/x-www-form-urlencoded")
	public Response upgradeAgentTransportArtifacts(
			  @FormParam("agentDefinitionID") String agentDefinitionID,
			  @FormParam("isUpgrade") Boolean isUpgrade) {
		Response response = null;
		// A missing or unparseable isUpgrade field gives 400 before any work is done;
		// agentDefinitionID is passed on unchecked.
		if (isUpgrade == null) {
			return Response.status(javax.ws.rs.core.Response.Status.BAD_REQUEST).entity("isUpgrade is required").build();
		}
		try {
		  if(isUpgrade) {
		    AgentUtil.upgradeAgentGroupToAqArtifacts(agentDefinitionID);
		  } else {
		    AgentUtil.upgradeAgentGroupToOmcsArtifacts(agentDefinitionID);
		  }
		  response =
							  Response.status(javax.ws.rs.core.Response.Status.OK).build();
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					   "Unable to upgrade agent definition {0} upgradeFlag {1} due to {2}",
					   new Object[] {
						   agentDefinitionID, isUpgrade, e.getMessage() });
			response =
							  Response.status(javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
		return response;
	}

    /**
     * The PUT has no path parameter, so the definition to update is found by the id carried in the
     * request body.
     */
    @SuppressWarnings("unchecked")
    @PUT
    @Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    public Response updateAgentGroup(AgentDefinitionResourceBean agentDefBean) {

        ConnectivityServiceContext serviceContext =
            ConnectivityServiceContextHolder.getContext();

        if (serviceContext == null) {
            serviceContext =
                    new ConnectivityServiceContext("AgentDefinitionCreation",
                                                   Locale.getDefault());
        }

        ConnectivityServiceContextHolder.setContext(serviceContext);
        ConnectivityServiceFactory factory =
            new ConnectivityServiceFactory(serviceContext);
        AgentDefinitionService agentDefinitionService = null;

        AgentDefinition definition = null;
        // A failure to get the service or to find the definition gives 500, with the HTML-encoded
        // error text as the body.
        try {
            agentDefinitionService = factory.getAgentDefinitionService();
            definition =
                    agentDefinitionService.findAgentDefinitionById(agentDefBean.getId());

        } catch (Exception e) {
            String errMsg =
                MessageFormat.format("Unable to get an agent definition {0} due to {1}",
                                     agentDefBean.getId(), e.getMessage());
            logger.log(Level.SEVERE, errMsg);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(CommonUtils.getHtmlEncodedString(errMsg)).build();
        }

        if (definition != null) {
        try {
            // HA awareness can only be switched on here. Any case of "true" stores "true";
            // "false", null or any other value leaves the stored setting unchanged.
            if (Boolean.TRUE.toString().equalsIgnoreCase(agentDefBean.getIsHAAware())) {
                definition.setIsHAAware(Boolean.TRUE.toString());
            }
            // A null or empty name or description keeps the existing value, so a client can send
            // just the fields it wants to change.
            if(agentDefBean.getName() != null &&
               !agentDefBean.getName().isEmpty()) {
                definition.setName(agentDefBean.getName());
            }
            if(agentDefBean.getDescription() != null &&
               !agentDefBean.getDescription().isEmpty()) {
                definition.setDescription(agentDefBean.getDescription());
            }
            agentDefinitionService.updateAgentDefinition(definition);
            // The body is the updated domain object, not the request bean.
            return Response.status(Response.Status.OK).entity(definition).build();
        } catch (Exception e) {
            String errMsg =
                MessageFormat.format("Unable to update AgentGroup {0} due to {1}",
                                     agentDefBean.getId(), e.getMessage());
            logger.log(Level.SEVERE, errMsg);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(CommonUtils.getHtmlEncodedString(errMsg)).build();
        }
        }
        else {
            // A definition that is not found gives 500 rather than 404.
            String errMsg =
                MessageFormat.format("Agent group does not exist with ID {0}",
                                     agentDefBean.getId());
            logger.log(Level.SEVERE, errMsg);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(CommonUtils.getHtmlEncodedString(errMsg)).build();
        }
    }


	/**
	 * The context created here is labelled "AgentDefinitionDeletion". An existing definition is
	 * removed and answered with 202. A missing one gets 410, and any failure gets 500 with no
	 * body.
	 */
	@SuppressWarnings("unchecked")
	@DELETE
	@Path("{agentDefinitionID}")
	public Response deleteAgentDefinition(
			@PathParam("agentDefinitionID") String agentDefinitionID) {

		ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder
				.getContext();

		if (serviceContext == null) {
			serviceContext = new ConnectivityServiceContext(
					"AgentDefinitionDeletion", Locale.getDefault());

		}

		ConnectivityServiceContextHolder.setContext(serviceContext);
		ConnectivityServiceFactory factory = new ConnectivityServiceFactory(
				serviceContext);

		AgentDefinitionService agentDefinitionService = null;
		AgentDefinitionResourceBean agentDefinition = new AgentDefinitionResourceBean();

		try {

			agentDefinitionService = factory.getAgentDefinitionService();
		} catch (ConnectivityServiceException e) {
			logger.log(Level.SEVERE, "Unable to delete agent instance {0} due to {1}", new Object[] {
					agentDefinitionID, e.getMessage() });
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
		try {
			AgentDefinition agentDefinitionObj = agentDefinitionService.findAgentDefinitionById(agentDefinitionID);
			// The lookup before the removal lets a missing ID be told apart from a failed delete.
			if (agentDefinitionObj != null) {
				agentDefinitionService.removeAgentDefinition(agentDefinitionID);
				return Response.status(Response.Status.ACCEPTED).build();
			}
			else {
				logger.log(Level.INFO, "Agent definition does not exist for the ID {0}", new Object[]{agentDefinitionID});
				return Response.status(Response.Status.GONE).build();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to delete an agent definition {0} due to {1}", new Object[] {
					agentDefinitionID, e.getMessage() });
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
	}
}

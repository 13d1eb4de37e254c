/*
 * Exposes REST endpoints under 1.0.0/agentInstance to register, look up, report the health of,
 * return the stored encryption keys of, update and delete connectivity agent instances. Most
 * handlers first reuse the thread's ConnectivityServiceContext or create one, put it back into
 * ConnectivityServiceContextHolder, and build a ConnectivityServiceFactory from it to obtain the
 * agent services. Registration validates the agent group and then uppercases the group and
 * instance ids. It then writes a random 16-byte IV and a 128-bit AES key, Base64-encoded, to the
 * credential store under the instance id, and only after that persists the instance. The key
 * endpoint reads that same credential entry back, and deletion removes it once the instance itself
 * has been deleted.
 */
package oracle.cloud.connectivity.rest;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.DatatypeConverter;

import oracle.cloud.connectivity.AgentDefinition;
import oracle.cloud.connectivity.AgentDefinitionType;
import oracle.cloud.connectivity.AgentInstance;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.SecurityPolicy;
import oracle.cloud.connectivity.persistence.PersistenceException;
import oracle.cloud.connectivity.services.AgentDefinitionService;
import oracle.cloud.connectivity.services.AgentInstanceService;
import oracle.cloud.connectivity.services.ConnectivityServiceException;
import oracle.cloud.connectivity.services.ConnectivityServiceFactory;
import oracle.cloud.connectivity.services.CredentialStoreServiceImpl;
import oracle.cloud.connectivity.services.util.AgentUtil;

/**
 * Class to handle HTTP requests for agent instances.
 * <p>
 */
@Path("1.0.0/agentInstance")
public class AgentInstanceResource {

    /**
     * Injected per request by the JAX-RS runtime with details of the request URI.
     */
    @Context
    UriInfo uriInfo;
    /**
     * Shared static logger under a fixed name; handlers log failures at SEVERE, and deletion also
     * logs at WARNING and INFO.
     */
    private static Logger logger = Logger.getLogger("oracle.soa.adapter.cloud");

    public AgentInstanceResource() {
    }

    /**
     * Registers an agent instance. It returns 200 with a fixed text on success, and 500 with the
     * exception message when the services can't be obtained, the group checks fail, or storing
     * keys or the instance fails.
     */
    @POST
    @Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    public Response createAgentInstance(AgentInstanceResourceBean agentInstance) {

        // Reuses a context already bound to the thread; otherwise it falls back to one tagged
        // "AgentInstanceCreation" with the JVM's default locale.
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext == null) {
            serviceContext = new ConnectivityServiceContext("AgentInstanceCreation", Locale.getDefault());
        }

        // Binds the context to the holder before building the factory, so code reading the holder
        // during this request sees the same context.
        ConnectivityServiceContextHolder.setContext(serviceContext);
        ConnectivityServiceFactory factory = new ConnectivityServiceFactory(serviceContext);

        AgentInstanceService agentInstanceService;
        AgentDefinitionService agentDefinitionService;
        try {
            agentInstanceService = factory.getAgentInstanceService();
            agentDefinitionService = factory.getAgentDefinitionService();
        } catch (ConnectivityServiceException e) {
            logger.log(Level.SEVERE, "Unable to create an agent instance {0} due to {1}",
                    new Object[] { agentInstance.getName(), e.getMessage() });
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }

        try {
            // checkAgentDefinition throws when the group is missing or, for a non-EXECUTION group,
            // when its AQ artifacts are missing. Only non-EXECUTION groups are then held to the
            // limit of two instances; EXECUTION groups skip both the AQ check and the limit.
            AgentDefinition agentDef = checkAgentDefinition(agentInstance, agentDefinitionService);
            if (agentDef != null && agentDef.getType() != AgentDefinitionType.EXECUTION) {
                checkAgentDefinitionForAgentInstance(agentInstance, agentInstanceService);
            }
        } catch (ConnectivityServiceException e) {
            // Status and message are recorded on the request bean, but the HTTP response carries
            // only the message text.
            agentInstance.setRegistrationStatus("FAILURE");
            agentInstance.setMessage(e.getMessage());
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }

        // Ids are uppercased only after validation. So for "grp1" the definition and
        // instance-count lookups used "grp1", the AQ check used "GRP1", and the instance is stored
        // with "GRP1".
        agentInstance.setAgentDefinition(agentInstance.getAgentDefinition().toUpperCase());

        // The uppercased id is also the credential-store key. The key and delete endpoints pass
        // their path id to the store without uppercasing it.
        agentInstance.setId(agentInstance.getId().toUpperCase());
        String agentID = null;
        try {
            // Store the encryption related keys in the credential store before creating the agent instance
            storeCredentialKey(agentInstance.getId());
            // Runs only after the credential entry has been written; a failure in either step
            // lands in the catch below and becomes a 500.
            agentID = agentInstanceService.createAgentInstance(agentInstance);
            return Response.status(Status.OK).entity("Agent instance registered").build();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to register an agent instance {0} due to {1}", new Object[] { agentInstance.getName(), e.getMessage() });
            agentInstance.setMessage(e.getMessage());
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }

    /**
     * Generates a fresh IV and AES key and writes both as Base64 strings under the properties
     * "InitializationVector" and "SecretKey", in map "oracle.cloud.adapter" keyed by instance id.
     * getEncodedSecretKey reads these exact property names. A 16-byte value encodes to 24 Base64
     * characters, so both strings are 24 characters long.
     */
    private static void storeCredentialKey(String agentInstanceId) throws ConnectivityServiceException {
        Properties credentialKeys = new Properties();
        byte[] initializationVector = getInitializationVector();
        String initializationVectorString = DatatypeConverter.printBase64Binary(initializationVector);
        credentialKeys.put("InitializationVector", initializationVectorString);
        SecretKey secretKey = getSecretKey();
        String secretKeyString = DatatypeConverter.printBase64Binary(secretKey.getEncoded());
        credentialKeys.put("SecretKey", secretKeyString);
        // Each helper creates its own CredentialStoreServiceImpl; the store, map name and
        // SecurityPolicy.NONE are the only things they share.
        new CredentialStoreServiceImpl().setCredentials("oracle.cloud.adapter", agentInstanceId,
                                                            credentialKeys, SecurityPolicy.NONE);
    }
    
    /**
     * Returns the properties held under the instance id; the caller handles a null result.
     */
    private static Properties retrieveCredentialKey(String agentInstanceId) throws  ConnectivityServiceException {       
        return new CredentialStoreServiceImpl().getCredentials("oracle.cloud.adapter", agentInstanceId,
                                                            SecurityPolicy.NONE);
    }
    
    /**
     * Removes the whole entry for the instance, both the IV and the key.
     */
    private static void deleteCredentialKey(String agentInstanceId) throws ConnectivityServiceException {       
        new CredentialStoreServiceImpl().deleteCredentials("oracle.cloud.adapter", agentInstanceId);
    }
    

    /**
     * 16 bytes equals the AES block size; a new SecureRandom fills them on every call, so each
     * instance gets its own IV.
     */
    private static byte[] getInitializationVector() {
        byte[] initializationVector = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(initializationVector);
        return initializationVector;
    }

    /**
     * Builds a new AES key from the platform's JCA provider on every call.
     */
    private static SecretKey getSecretKey() {
        KeyGenerator keyGen = null;
        try {
            keyGen = KeyGenerator.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {
        }
        // Fixes the key size at 128 bits, so getEncoded() yields 16 bytes.
        keyGen.init(128);
        return keyGen.generateKey();
    }

    /**
     * Looks up the group by the id as sent and returns it, never null on success. For a
     * non-EXECUTION group it also asks AgentUtil for AQ artifacts under the uppercased id. Any
     * PersistenceException is logged and rethrown wrapped in a ConnectivityServiceException.
     */
    private AgentDefinition checkAgentDefinition(AgentInstanceResourceBean agentInstance,
            AgentDefinitionService agentDefinitionService) throws ConnectivityServiceException {
        try {
            AgentDefinition agentDef = agentDefinitionService.findAgentDefinitionById(agentInstance.getAgentDefinition());
            if (agentDef == null) {
                Object params[] = { agentInstance.getAgentDefinition() };
                throw new ConnectivityServiceException(
                        "No Connectivity Agent group exists with id " + params[0] + ". Unable to proceed with creation of the agent instance.");
            } else  if (agentDef.getType() != AgentDefinitionType.EXECUTION && !AgentUtil.isAQArtifactsExists(agentInstance.getAgentDefinition().toUpperCase())) {
                
                // Logs the group and instance id at SEVERE before throwing, so the server log
                // records which registration was refused.
                logger.log(Level.SEVERE,
                        "AQ artifacts does not exist corresponding to the AGENT GROUP {0}. Unable to proceed with creation of the agent instance {1}",
                        new Object[] { agentInstance.getAgentDefinition(), agentInstance.getId() });
                throw new ConnectivityServiceException(
                        "AQ artifacts does not exist corresponding to the AGENT GROUP" + agentInstance.getAgentDefinition() + ". Unable to proceed with creation of the agent instance" + agentInstance.getId());
            }
            return agentDef;
        } catch (PersistenceException e) {
            // Persistence errors are logged here; the message then travels to the client through
            // the wrapped exception.
            logger.log(Level.SEVERE, "Unable to verify existence of Connectivity Agent group {0} due to {1}",
                    new Object[] { agentInstance.getAgentDefinition(), e.getMessage() });
            throw new ConnectivityServiceException(e);
        }
    }

    /**
     * Allows at most two instances per group. If the group already has [A, B], size 2 reaches the
     * limit and a third registration throws; with [A], size 1 passes and the new one makes two. A
     * null list passes.
     */
    private void checkAgentDefinitionForAgentInstance(AgentInstanceResourceBean agentInstance,
            AgentInstanceService agentInstanceService) throws ConnectivityServiceException {
        try {

            // Only the list's size is used, so its element type doesn't matter here.
            List agentInstances = agentInstanceService.findAllAgentInstanceByAgentDefinitionId(agentInstance.getAgentDefinition());
            if (agentInstances != null && agentInstances.size() >= 2) {
                Object params[] = { agentInstance.getAgentDefinition() };
                throw new ConnectivityServiceException("Maximum number of allowed agent instances reached for the Connectivity Agent group " + params[0] + ". This version only supports two agent instances for a given Connectivity Agent group.");
            }
        } catch (PersistenceException e) {
            Object params[] = { e.getMessage() };
            logger.log(Level.SEVERE, "Error while looking up the Connectivity Agent group {0}", params);
            throw new ConnectivityServiceException(e);
        }
    }

    /**
     * Always answers with a bean rather than an HTTP error. The bean carries only a registration
     * status and a message, not the stored instance's fields.
     */
    @GET
    @Path("{agentInstanceID}")
    @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    public AgentInstanceResourceBean getAgentInstance(@PathParam("agentInstanceID") String agentInstanceID) {

        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext == null) {
            serviceContext = new ConnectivityServiceContext("AgentInstanceCreation", Locale.getDefault());
        }

        ConnectivityServiceContextHolder.setContext(serviceContext);
        ConnectivityServiceFactory factory = new ConnectivityServiceFactory(serviceContext);

        AgentInstanceService agentInstanceService;
        AgentInstanceResourceBean agentInstance = new AgentInstanceResourceBean();
        // Pre-set to FAILURE so every early return, and a lookup that finds nothing, reports
        // failure without extra code.
        agentInstance.setRegistrationStatus("FAILURE");
        agentInstance.setMessage("Unable to get an agent instance corresponding to the ID :" + agentInstanceID);
        AgentInstance instance;
        try {
            agentInstanceService = factory.getAgentInstanceService();
            instance = null;
        } catch (ConnectivityServiceException e) {
            logger.log(Level.SEVERE, "Unable to get an agent instance {0} due to {1}",
                    new Object[] { agentInstanceID, e.getMessage() });
            agentInstance.setMessage(e.getMessage());
            return agentInstance;
        }
        try {

            instance = agentInstanceService.findAgentInstanceById(agentInstanceID);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to get an agent instance {0} due to {1}",
                    new Object[] { agentInstanceID, e.getMessage() });
            agentInstance.setMessage(e.getMessage());

            return agentInstance;
        }

        // Both a null result and an instance with a null id keep the FAILURE status and default
        // message.
        if (instance != null && instance.getId() != null) {
            agentInstance.setRegistrationStatus("SUCCESS");
            agentInstance.setMessage("Agent instance is available");
        }

        return agentInstance;
    }
    
    /**
     * Returns 200 with the metrics' healthStatus value, or "INACTIVE" when that entry is absent.
     * Any exception, including one from obtaining the service, becomes a 500 with the message.
     */
    @GET
    @Path("{agentInstanceID}/status")
    @Consumes({ "*/*" })
    @Produces({ "*/*" })
    public Response getHealth(@PathParam("agentInstanceID") String agentInstanceID) {
        String response = null;

            ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
            if (serviceContext == null) {
                serviceContext = new ConnectivityServiceContext("AgentInstanceCreation", Locale.getDefault());
            }
            ConnectivityServiceContextHolder.setContext(serviceContext);
            ConnectivityServiceFactory factory = new ConnectivityServiceFactory(serviceContext);

            try {
                AgentInstanceService agentInstanceService = factory.getAgentInstanceService();
                Map<String, String> agentInstanceStatus = agentInstanceService.getMonitoringMetrics(agentInstanceID);
                // With metrics {"healthStatus": "ACTIVE"} the body is "ACTIVE"; with {} it is
                // "INACTIVE".
                if (agentInstanceStatus.get("healthStatus") == null) {
                    response = "INACTIVE";
                } else {
                    response = agentInstanceStatus.get("healthStatus");
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to get health of agent instance {0} due to {1}",
                        new Object[] { agentInstanceID, e.getMessage() });
                return Response.status(Status.INTERNAL_SERVER_ERROR)
                        .entity("Could not retrieve the health of the agent instance due to " + e.getMessage()).build();
            }

            return Response.status(Status.OK).entity(response).build();
        
    }
    
    

    /**
     * Returns the key and IV stored at registration as hand-built JSON with fields secretKey and
     * ivString. Unlike the other handlers it sets up no service context and reads the credential
     * store directly.
     */
    @GET
    @Path("{agentInstanceID}/key")
    @Consumes({ "*/*" })
    @Produces({ "*/*" })
    public Response getEncodedSecretKey(@PathParam("agentInstanceID") String agentInstanceID) {
        String ivString;
        String secretKey;
        String responseJson = null;
        try {
            Properties credentials = retrieveCredentialKey(agentInstanceID);
            // When the store returns null, responseJson stays null and the method still answers
            // 200, with no entity.
            if (credentials != null) {
                secretKey = credentials.getProperty("SecretKey");
                ivString = credentials.getProperty("InitializationVector");
                // An entry missing either property gets a 500, so a client never receives only one
                // half of the pair.
                if (ivString == null || secretKey == null) {
                    return Response.status(Status.INTERNAL_SERVER_ERROR)
                                                .entity("Could not retrieve as one of the keys was null.").build();
                }               
                
                // Values written by storeCredentialKey are Base64, whose characters are letters,
                // digits, '+', '/' and '=', so plain concatenation yields valid JSON without
                // escaping.
                responseJson = "{\n" + "\"secretKey\" : \"" + secretKey + "\",\n" + "\"ivString\" : \"" + ivString + "\"\n" +  "}";
            }
        } catch (ConnectivityServiceException e) {
            logger.log(Level.SEVERE, "Could not retrieve the key due to {0} ", 
                    new Object[] { e.getMessage() });
            return Response.status(Status.INTERNAL_SERVER_ERROR)
                    .entity("Could not retrieve the key due to " + e.getMessage()).build();
        }
        
        return Response.status(Status.OK).entity(responseJson).build();
       
    }

    /**
     * Applies a partial update to an existing instance and returns the request bean, not the
     * merged stored instance. Unlike creation, the group is neither validated nor uppercased.
     */
    @PUT
    @Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    public AgentInstanceResourceBean updateAgentInstance(AgentInstanceResourceBean agentInstance) {

        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext == null) {
            // A context created here is tagged "AgentInstanceModification" instead of the creation
            // tag.
            serviceContext = new ConnectivityServiceContext("AgentInstanceModification", Locale.getDefault());
        }

        ConnectivityServiceContextHolder.setContext(serviceContext);
        ConnectivityServiceFactory factory = new ConnectivityServiceFactory(serviceContext);

        AgentInstanceService agentInstanceService;
        AgentInstance oldAgentInstance=null;
        try {
            agentInstanceService = factory.getAgentInstanceService();
            
            // Looks up the instance by the request's id exactly as sent. A lookup failure returns
            // the bean with the error message instead of an error status.
            oldAgentInstance =
                            agentInstanceService.findAgentInstanceById(agentInstance.getId());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to create an agent instance {0} due to {1}",
                    new Object[] { agentInstance.getName(), e.getMessage() });
            agentInstance.setMessage(e.getMessage());
            return agentInstance;
        }
        try {
            // A null field means "keep the stored value", so this endpoint cannot clear a field to
            // null.
            if (agentInstance.getName() != null)
                oldAgentInstance.setName(agentInstance.getName());
            if (agentInstance.getAgentDefinition() != null)
                oldAgentInstance.setAgentDefinition(agentInstance.getAgentDefinition());
            if (agentInstance.getVersion() != null)
                oldAgentInstance.setVersion(agentInstance.getVersion());
            if (agentInstance.getStatus() != null)
                oldAgentInstance.setStatus(agentInstance.getStatus());
            
            
            agentInstanceService.updateAgentInstance(oldAgentInstance);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to update agent instance {0} due to {1}",
                    new Object[] { agentInstance.getName(), e.getMessage() });
            agentInstance.setMessage(e.getMessage());
            // When the lookup found nothing, oldAgentInstance is still null here and the response
            // is 404 Not Found; any other update failure gives 500. The bean with its message is
            // the body in both cases.
            throw new WebApplicationException(Response.status(oldAgentInstance == null ? Status.NOT_FOUND : Status.INTERNAL_SERVER_ERROR)
                                              .entity(agentInstance).build());
        }

        return agentInstance;
    }
    /**
     * This REST API provides information related to downloading patcher jar.
     * @return a JSON response with the patcher URI and the patcher type
     */
    @GET
    @Path("/patcheruri")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPatcherDetails() {
        String patcherUriKey = "patcherUri";
        String patcherUriValue = "/icsapis/v1/agent/binaries/connectivityPatch";
        String patcherTypeKey = "patcherType";
        String patcherTypeValue = "JAR";
        // Builds the fixed body {"patcherUri": "/icsapis/v1/agent/binaries/connectivityPatch",
        // "patcherType": "JAR"}; nothing depends on the request.
        String json = "{\"" + patcherUriKey + "\": \"" + patcherUriValue + "\", \"" + patcherTypeKey
                + "\": \"" + patcherTypeValue + "\"}";
        return Response.ok(json, MediaType.APPLICATION_JSON).build();
    }
    
    /**
     * Returns 202 when the instance existed and was deleted, 410 when no instance has that id, and
     * 500 when the service can't be obtained or the lookup or delete throws. No response carries a
     * body.
     */
    @DELETE
    @Path("{agentInstanceID}")
    public Response deleteAgentInstance(@PathParam("agentInstanceID") String agentInstanceID) {
        String response = null;

        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext == null) {
            serviceContext = new ConnectivityServiceContext("AgentInstanceDeletion", Locale.getDefault());
        }

        ConnectivityServiceContextHolder.setContext(serviceContext);
        ConnectivityServiceFactory factory = new ConnectivityServiceFactory(serviceContext);
        AgentInstanceService agentInstanceService;
        try {
            agentInstanceService = factory.getAgentInstanceService();
        } catch (ConnectivityServiceException e) {
            logger.log(Level.SEVERE, "Unable to delete agent instance {0} due to {1}", new Object[] { agentInstanceID, e.getMessage() });

            return Response.status(Status.INTERNAL_SERVER_ERROR).build();
        }

        try {
            AgentInstance agentInstanceObj = agentInstanceService.findAgentInstanceById(agentInstanceID);
            if (agentInstanceObj != null) {
                // The instance is removed before its credentials, so a failed instance delete
                // leaves the stored keys in place.
                agentInstanceService.deleteAgentInstance(agentInstanceID);
                try {
                    // Credential removal has its own catch: a failure is logged at WARNING and the
                    // response is still 202.
                    deleteCredentialKey(agentInstanceID);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Unable to delete credential key for the agent {0} due to {1}", new Object[] { agentInstanceID, e.getMessage() });
                }
                return Response.status(Status.ACCEPTED).build();
            }
            logger.log(Level.INFO, "Agent instance does not exist for the ID {0}", new Object[] { agentInstanceID });
            // A missing instance is answered with 410 Gone rather than 404, and only logged at
            // INFO.
            return Response.status(Status.GONE).build();

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to delete an agent instance {0} due to {1}", new Object[] { agentInstanceID, e.getMessage() });
            return Response.status(Status.INTERNAL_SERVER_ERROR).build();
        }
    }
}

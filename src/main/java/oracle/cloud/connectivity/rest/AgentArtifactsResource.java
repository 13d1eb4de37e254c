/*
 * Bridges REST calls to an agent repository service and an activation key cache, both loaded by
 * class name at run time so that neither is a compile-time dependency. Each repository call goes
 * through getAgentRepositoryService, which makes a fresh instance, and invokeMethod, which calls a
 * public method by name; the cache is reached the same way, through its first enum constant. The
 * download endpoint first fetches the activation zip. It then resolves credentials from the cache
 * or, failing that, from the first .jca file inside the zip, and finally streams the zip and
 * deletes it from disk.
 */
package oracle.cloud.connectivity.rest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import oracle.integration.platform.blocks.adapter.fw.metadata.AdapterConfigDocument;
import oracle.tip.adapter.api.CredentialStoreFrameworkWrapper;
import oracle.tip.adapter.fw.common.CredentialStoreService;
import oracle.tip.adapter.fw.security.CredentialStoreFrameworkWrapperImpl;

/**
 * JAX-RS Resource that exposes REST end points under {@code v1/artifacts} to download agent
 * activation artifacts packaged as zip file from the agent repository and to manage
 * agent activation associations.
 *
 * <ol>
 * <li>GET {@code /v1/artifacts} with query parameters {@code agentGroupId} and {@code fields}:
 * gets the artifacts metadata of the agents associated with the agent group.
 * <li>GET {@code /v1/artifacts/{activationID}}: streams the activation artifacts zip.
 * <li>POST {@code /v1/artifacts/{activationId}/addAssociation}: persists the association of the
 * agent group and agent instance given in the request headers with the activation.
 * <li>PUT {@code /v1/artifacts/{activationId}/deleteAssociation}: deletes that association.
 * </ol>
 */

@Path("v1/artifacts")

public class AgentArtifactsResource {
    
    @Context
    UriInfo uriInfo;

    /**
     * This is the shared named logger oracle.soa.adapter.cloud, so levels set on that logger also
     * control these messages.
     */
    private static final Logger LOGGER = Logger.getLogger("oracle.soa.adapter.cloud");

    /**
     * Stream output Adapter Zip file contents
     * @param activationID
     */
    @GET
    @Path("/{activationID}")
    @Produces("application/octet-stream")

    public Response getActivationIDArtifacts(@PathParam("activationID") String activationID) {

        File file = null;
        try {
            // The repository's return value is kept only if it is a java.io.File; anything else,
            // including null, arrives here as null and leads to the 500 below.
            file = getArtifactsFile(activationID);
        } catch (Exception e1) {
            LOGGER.log(Level.SEVERE, "Failed to fetch agent activation artifacts from repo. Error encountered {0}.",
                       e1.getMessage());
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(e1.getMessage()).build();
        }

        if (file == null) {
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity("Activation artifacts not available in agent repo").build();
        }

        Map credMap = null;
        try {
            // The activation key cache is asked first, and only a null result triggers parsing the
            // zip's JCA file; an empty map is kept as it is and simply sends no credential header.
            // An exception from either source ends the request with a 500 carrying its message.
            credMap = getCredentialMap(activationID);
            if (credMap == null) {
                credMap = getCredentialMapFromJCA(file.toPath());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error in getting credential map : " + e.getMessage());
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }

        // The path, name and size are captured before streaming because the stream deletes the
        // file; Content-Length is therefore fixed from the size at this moment.
        final java.nio.file.Path artifactsFilePath = file.toPath();
        String fileName = file.getName();
        String fileSize = String.valueOf(file.length());
        // The copy runs later, when the runtime writes the response body, not during this method.
        StreamingOutput fileStream = new StreamingOutput() {
            public void write(java.io.OutputStream output) throws IOException,
                                                                  WebApplicationException {
                try {
                    Files.copy(artifactsFilePath, output);
                } finally {
                    try {
                        // The zip is deleted after every copy attempt, whether or not the copy
                        // succeeded, so each download leaves no file behind; a failure to delete
                        // is ignored.
                        Files.delete(artifactsFilePath);
                    } catch (Exception e) {}
                }
            }
        };

        // The credential map is added as the CredKyMap header only when it has entries; a null or
        // empty map gives the same response without that header.
        if (credMap != null && credMap.size() > 0) {
            return Response.ok(fileStream).header("Content-Length", fileSize).header("Content-Disposition",
                                                                                     "attachment; filename=\"" +
                                                                                     fileName +
                                                                                     "\"").header("CredKyMap",
                                                                                                  credMap).build();
        } else {
            return Response.ok(fileStream).header("Content-Length", fileSize).header("Content-Disposition",
                                                                                     "attachment; filename=\"" +
                                                                                     fileName +
                                                                                     "\"").build();
        }
    }

    /**
     * Returns the CSF map name and key read from the JCA file together with the credentials they
     * resolve to, or null when the JCA file yields no keys.
     */
    protected Map getCredentialMapFromJCA(final java.nio.file.Path artifactsZipFilePath) throws Exception {

        // A one-element array lets the anonymous visitor below store its result, because a local
        // variable captured by an inner class must be effectively final.
        final java.nio.file.Path[] jcaFile = new java.nio.file.Path[] { null };
        try {
            // Opens the zip itself as a file system so that its entries can be walked like
            // ordinary paths; the null class loader limits the lookup to installed providers.
            FileSystem fileSystem = FileSystems.newFileSystem(artifactsZipFilePath, (ClassLoader) null);
            Iterable<java.nio.file.Path> directories = fileSystem.getRootDirectories();
            Iterator iterator = directories.iterator();
            // Only the first root directory is walked, and a zip file system has a single root.
            if (iterator.hasNext()) {
                java.nio.file.Path path = (java.nio.file.Path)iterator.next();
                Files.walkFileTree(path, new SimpleFileVisitor<java.nio.file.Path>() {
                    @Override
                    public FileVisitResult visitFile(java.nio.file.Path file,
                                                     BasicFileAttributes attrs) throws IOException {

                        // This matches the first regular file whose name ends in .jca in any
                        // letter case, such as Adapter.JCA or conn_db.jca, and stops the walk
                        // there, so later .jca entries are never considered.
                        if (attrs.isRegularFile() &&
                            (file.toString().toUpperCase().endsWith(".JCA"))) {
                            jcaFile[0] = file;
                            return FileVisitResult.TERMINATE;
                        } else {
                            return FileVisitResult.CONTINUE;
                        }
                    }
                });
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,
                       "CSF key lookup failed. Error encountered while reading JCA file - " +
                       e.getMessage());
            // The error is logged and rethrown unchanged so that the caller turns it into a 500.
            throw e;
        }

        // If the walk found no .jca entry, jcaFile[0] is still null and the parse step throws,
        // which the caller also reports as a 500.
        AdapterConfigDocument adapterConfigDoc;
        // the JCA file's stream and the zip file system it lies in are closed once it is parsed
        try (InputStream jcaStream = Files.newInputStream(jcaFile[0])) {
            adapterConfigDoc = AdapterConfigDocument.Factory.parse(jcaStream);
        } finally {
            jcaFile[0].getFileSystem().close();
        }

        CredentialStoreService css = new CredentialStoreService();
        Map<String, String> credKeys = css.retrieveCredentialMapKey(adapterConfigDoc.getAdapterConfig());

        // With no keys there is nothing to look up, so null is returned and the download goes out
        // without the CredKyMap header.
        if (credKeys == null || credKeys.size() == 0) {
            return null;
        }

        CredentialStoreFrameworkWrapper csfStoreFrameWorkWrapper = new CredentialStoreFrameworkWrapperImpl();

        // The "csfMap" and "csfkey" entries name the store map and key to look up. The credentials
        // found are merged into the same map, replacing any entry with the same name, so the
        // result holds both the lookup keys and the values.
        Map<String, String> credentialMap =
            csfStoreFrameWorkWrapper.getCSFCredentials(credKeys.get("csfMap"), credKeys.get("csfkey"));
        credKeys.putAll(credentialMap);

        return credKeys;
    }

    @GET
    @Produces({ "application/json", "application/xml" })

    public List<AgentArtifactsResourceBean> getArtifactsMetadata(@QueryParam("agentGroupId") String agentGroupId,
                                                                 @QueryParam("fields") String fields) {
        // The list starts empty so that, when getMetadata throws, the caller receives an empty
        // result rather than an error; if the repository itself returns null, null is returned
        // instead.
        List<AgentArtifactsResourceBean> artifactsMetadata = new ArrayList<AgentArtifactsResourceBean>();
        try {
            artifactsMetadata = getMetadata(agentGroupId);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,
                       "Error in AgentArtifactsResource.getArtifactsMetadata : " + ex.getMessage());
        }
        return artifactsMetadata;
    }

    @POST

    @Produces({ "application/json", "application/xml" })
    @Path("/{activationId}/addAssociation")
    public Response addActivationMetadata(@Context HttpHeaders httpHeaders,
                                          @PathParam("activationId") String activationId) {

        // Both association endpoints take the agent group and agent instance from the first value
        // of the agentGroup and agentInstance request headers, and the activation ID from the
        // path.
        String agentGroup = httpHeaders.getRequestHeader("agentGroup").get(0);
        String agentInstanceId = httpHeaders.getRequestHeader("agentInstance").get(0);

        LOGGER.log(Level.FINEST,
                   "Adding  association: Agent Group : {0} Agent Instance: {1}  Activation ID: {2}",
                   new Object[] { agentGroup, agentInstanceId, activationId });
        try {
            // Any exception from creating the service or from the reflective call, including one
            // thrown by persistAgentActivationMetadata itself, gives a 500 with no body; otherwise
            // the response is 200.
            Object agentRepositoryServiceInstance = getAgentRepositoryService();
            boolean result =
                (Boolean)invokeMethod(agentRepositoryServiceInstance, "persistAgentActivationMetadata",
                                      new Class[] { String.class, String.class, String.class },
                                      new Object[] { agentGroup, agentInstanceId, activationId });
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,
                       "Unable to persist activation metadata for {0} due to {1}",
                       new Object[] { agentGroup + ":" + agentInstanceId + ":" + activationId,
                                      e.getMessage() });
            return Response.status(Status.INTERNAL_SERVER_ERROR).build();
        }
        return Response.status(Status.OK).build();
    }

    @PUT

    @Produces({ "application/json", "application/xml" })
    @Path("/{activationId}/deleteAssociation")
    public Response deleteActivationMetadata(@Context HttpHeaders httpHeaders,
                                             @PathParam("activationId") String activationId) {
        String agentGroup = httpHeaders.getRequestHeader("agentGroup").get(0);
        String agentInstanceId = httpHeaders.getRequestHeader("agentInstance").get(0);

        LOGGER.log(Level.FINEST,
                   "Delete  association: Agent Group : {0} Agent Instance: {1}  ActivationID: {2}",
                   new Object[] { agentGroup, agentInstanceId, activationId });
        try {
            // Mirrors addActivationMetadata but calls deleteAgentActivationMetadata, with the same
            // three arguments in the same order: group, instance, activation ID.
            Object agentRepositoryServiceInstance = getAgentRepositoryService();
            boolean result =
                (Boolean)invokeMethod(agentRepositoryServiceInstance, "deleteAgentActivationMetadata",
                                      new Class[] { String.class, String.class, String.class },
                                      new Object[] { agentGroup, agentInstanceId, activationId });
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,
                       "Unable to delete activation metadata for  {0} due to {1}",
                       new Object[] { agentGroup + ":" + agentInstanceId + ":" + activationId,
                                      e.getMessage() });
            return Response.status(Status.INTERNAL_SERVER_ERROR).build();
        }
        return Response.status(Status.OK).build();
    }

    // get the actual artifacts zip
    private File getArtifactsFile(String agentGroupId, String agentId) throws Exception {
        Object fileObject = null;
        File filePath = null;

        try {
            LOGGER.info("[AgentArtifactsResource] : AgentGroupId : " + agentGroupId +
                        ", agentId : " + agentId);
            // use reflection to get an instance of AgentRepositoryServiceImpl
            
            Object agentRepoService = getAgentRepositoryService();
            // use again reflection to get the File Object

            fileObject =
                    invokeMethod(agentRepoService, "getAgentArtifactsZip", new Class[] { String.class },
                                 new Object[] { agentGroupId });


        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,
                       "Error in AgentArtifactsResource.getArtifacts : " + ex.getMessage() +
                       " Cause : " + ex.getCause());
            throw ex;
        }
        if (fileObject != null && fileObject instanceof File) {
            filePath = (File)fileObject;
        }
        return filePath;
    }

    /**
     * Fetches the activation zip through the repository's getActivationArtifacts. Exceptions are
     * logged with their cause and rethrown, and a result that is not a File is returned as null.
     */
    protected File getArtifactsFile(String activationId) throws Exception {
        Object fileObject = null;
        File filePath = null;

        try {
            // The level check skips building the log record when INFO is off.
            if(LOGGER.isLoggable(Level.INFO)){
                LOGGER.log(Level.INFO,"Fetching agent activation artifacts for activationId {0}",activationId);
            }
            // use reflection to get an instance of AgentRepositoryServiceImpl

            Object agentRepoService = getAgentRepositoryService();
            // use again reflection to get the File Object

            fileObject =
                    invokeMethod(agentRepoService, "getActivationArtifacts", new Class[] { String.class },
                                 new Object[] { activationId });

        } catch (Exception ex) {
            // A reflective call wraps the callee's exception in an InvocationTargetException whose
            // own message is often null, so the cause is logged as well.
            LOGGER.log(Level.SEVERE,
                       "Error in AgentArtifactsResource.getArtifacts : " + ex.getMessage() +
                       " Cause : " + ex.getCause());
            throw ex;
        }

        if (fileObject != null && fileObject instanceof File) {
            filePath = (File)fileObject;
        }
        return filePath;
    }

    private List<AgentArtifactsResourceBean> getMetadata(String agentGroupID) throws Exception {
        Object metaDataObj = null;
        List<AgentArtifactsResourceBean> metadata = null;
        try {
            LOGGER.info("[AgentArtifactsResource] : agentGroupID : " + agentGroupID);
            Object agentRepoService = getAgentRepositoryService();
            // use again reflection to get the MetaData  Object
            metaDataObj =
                    invokeMethod(agentRepoService, "getArtifactsMetadata", new Class[] { String.class },
                                 new Object[] { agentGroupID });

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,
                       "Error in AgentArtifactsResource.getMetadata : " + ex.getMessage() +
                       " Cause : " + ex.getCause());
            throw ex;
        }
        // The repository result is cast to a List here, outside the try; a non-List value throws
        // ClassCastException, which getArtifactsMetadata also catches.
        metadata = (List)metaDataObj;
        return metadata;
    }

    protected Map getCredentialMap(String activationID) throws Exception {
        Map credMap;

        // The cache class is loaded by name, and its first enum constant serves as the receiver
        // for getCredMap. A missing class or method throws to the caller, which answers 500.
        Class csfKeyCacheClass =
            Class.forName("oracle.cloud.cpi.agent.services.activation.AgentCSFKeyCache");
        Object[] obj = csfKeyCacheClass.getEnumConstants();

        Method getCredMapMethod =
            csfKeyCacheClass.getDeclaredMethod("getCredMap", String.class);
        credMap = (Map)getCredMapMethod.invoke(obj[0], activationID);

        return credMap;
    }

    /**
     * Each call loads the repository class by name and creates a new instance through its
     * no-argument constructor, so this class keeps no repository instance between calls; a missing
     * class surfaces only when a request arrives.
     */
    private Object getAgentRepositoryService() throws Exception {
        Class<?> cls =
            Class.forName("oracle.cloud.cpi.agent.services.repository.AgentRepositoryServiceImpl");
        return cls.newInstance();
    }

    /**
     * getMethod finds only public methods, inherited ones included, and requires the exact
     * parameter types; values must line up with params in count and order.
     */
    private Object invokeMethod(Object obj, String methodName, Class[] params,
                                Object[] values) throws Exception {
        Method method = obj.getClass().getMethod(methodName, params);
        return method.invoke(obj, values);
    }
}

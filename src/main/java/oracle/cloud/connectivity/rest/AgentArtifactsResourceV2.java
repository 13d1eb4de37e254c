/*
 * Serves agent activation artifacts over REST under the v2/artifacts path. The activation-ID GET
 * finds the artifacts file and gets a credential map for the same activation. It then streams the
 * file followed by the Java-serialized map, and puts the map's byte length in a CredMapLength
 * header so a client can split the body. The file is deleted once streaming ends. The metadata and
 * association endpoints repeat their annotations here and pass straight through to the superclass.
 */
package oracle.cloud.connectivity.rest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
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
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

@Path("v2/artifacts")
public class AgentArtifactsResourceV2 extends AgentArtifactsResource {

  @Context UriInfo uriInfo;

  private static final Logger LOGGER = Logger.getLogger(
      AgentArtifactsResourceV2.class.getName());

  /**
   * Any failure before streaming returns 500 with the error message as the body, and a null file
   * also gives 500; an absent or empty credential map yields the bare file with no CredMapLength
   * header.
   */
  @GET
  @Path("/{activationID}")
  @Override
  @Produces("application/octet-stream")
  public Response getActivationIDArtifacts(
      @PathParam(value = "activationID") String activationID) {
    File artifactsFile = null;
    try {
      artifactsFile = getArtifactsFile(activationID);
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE,
          "Failed to fetch agent activation artifacts from repo. Error encountered {0}.",
          e.getMessage());
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
          .entity(e.getMessage()).build();
    }

    if (artifactsFile == null)
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
          .entity("Activation artifacts not available in agent repo").build();

    Map credMap = null;
    try {
      // The lookup by activation ID is tried first, and only a null result falls back to reading a
      // map from the artifacts file's path.
      credMap = getCredentialMap(activationID);
      if (credMap == null)
        credMap = getCredentialMapFromJCA(artifactsFile.toPath());
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE,
          "Error in getting credential map : " + e.getMessage());
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
          .entity(e.getMessage()).build();
    }

    final java.nio.file.Path artifactsFilePath = artifactsFile.toPath();
    final String artifactsFileName = artifactsFile.getName();

    try {

      // Serialized once, before the response is built, so the header value and the appended bytes
      // come from the same array; a map of size 0 gives null and takes the plain-file branch.
      final byte[] credMapData =
          (credMap != null && credMap.size() > 0) ? serialize(credMap) : null;

      // The serialized credential map is appended after the artifacts file;
      // its length is sent in the CredMapLength header.
      StreamingOutput fileStream = new StreamingOutput() {
        public void write(OutputStream output) throws IOException,
            WebApplicationException {
          try {
            // File bytes go first, so a client takes the body length minus CredMapLength as the
            // file, e.g. a 10,000-byte body with CredMapLength 512 leaves 9,488 file bytes.
            java.nio.file.Files.copy(artifactsFilePath, output);
            if (credMapData != null && credMapData.length > 0) {
              output.write(credMapData);
              output.flush();
            }

          } finally {
            try {
              // Runs whether or not the copy succeeded, so the file is removed after one streamed
              // download; a delete failure is swallowed so it cannot replace an exception thrown
              // by the copy.
              java.nio.file.Files.delete(artifactsFilePath);
            } catch (Exception e) {
            }
          }
        }
      };

      // The header is sent exactly when the stream appends map bytes, since both test the same
      // condition.
      if (credMapData != null && credMapData.length > 0)
        return Response.ok(fileStream).header("CredMapLength", credMapData.length)
            .build();
      else
        return Response.ok(fileStream).build();
    } catch (Exception e1) {
      LOGGER.log(Level.SEVERE,
          "Failed to read agent activation artifacts. Error encountered {0}.",
          e1.getMessage());
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
          .entity("Failed to read agent activation artifacts : "
              + e1.getMessage()).build();
    }
  }

  @Override
  @GET
  @Produces({"application/json", "application/xml"})
  public List<AgentArtifactsResourceBean> getArtifactsMetadata(
      @QueryParam("agentGroupId") String agentGroupId, @QueryParam("fields") String fields) {
    return super.getArtifactsMetadata(agentGroupId, fields);
  }

  @Override
  @POST
  @Produces({"application/json", "application/xml"})
  @Path("/{activationId}/addAssociation")
  public Response addActivationMetadata(@Context HttpHeaders httpHeaders,
      @PathParam("activationId") String activationId) {
    return super.addActivationMetadata(httpHeaders, activationId);
  }

  @Override
  @PUT
  @Produces({"application/json", "application/xml"})
  @Path("/{activationId}/deleteAssociation")
  public Response deleteActivationMetadata(@Context HttpHeaders httpHeaders,
      @PathParam("activationId") String activationId) {
    return super.deleteActivationMetadata(httpHeaders, activationId);
  }

  /**
   * Writes obj with Java object serialization into memory and returns the bytes; writeObject
   * throws if obj is not Serializable. Closing the object stream before toByteArray flushes its
   * buffered data, so the returned array holds the whole object.
   */
  public static byte[] serialize(Object obj) throws IOException {
    try(ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      try(ObjectOutputStream os = new ObjectOutputStream(out)) {
        os.writeObject(obj);
        os.close();
        return out.toByteArray();
      }
    }
  }
}

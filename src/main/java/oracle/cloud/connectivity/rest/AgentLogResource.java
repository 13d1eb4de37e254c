package oracle.cloud.connectivity.rest;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import oracle.cloud.connectivity.persistence.CloudConnectivityDAOFactory;

/**
 * A class to upload Agent log files to the server.
 * <p>
 */

@Path("v1/monitoring/logs")
public class AgentLogResource {


    private static final String DOMAIN_HOME_ENVIRONMENT_VAR = "DOMAIN_HOME";
    private static final String SERVER_NAME = System.getProperty("weblogic.Name");
    private static final String UPLOAD_FOLDER = System.getenv().getOrDefault(DOMAIN_HOME_ENVIRONMENT_VAR, CloudConnectivityDAOFactory.getDataFolder().getPath()) + "/servers/" + SERVER_NAME + "/logs/agents/";
    private static final Logger LOGGER = Logger.getLogger(AgentLogResource.class.getName());


    /**
     * Creates a new instance of <code>AgentLogResource</code>.
     * 
     */
    public AgentLogResource() {
        super();

    }

    /**
     * Receive an uploaded zip of Agent Logs from an agent and extract the log(s) to the server.
     * 
     * @param httpHeaders The HTTP headers from the client.
     * @param uploadedInputStream The stream for the log file(s).
     * @return The HTTP response.
     */
    @POST
    @Path("/upload")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    public Response uploadAgentLogs(@Context HttpHeaders httpHeaders,
                             InputStream uploadedInputStream) {
        // Check if the input stream is valid
        try {
            uploadedInputStream = checkStreamIsNotEmpty(uploadedInputStream);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,
                       "Unable to process request. Invalid log artifacts uploaded from Connectivity\nAgent.");
            return Response.status(Status.BAD_REQUEST).entity("CA-ERR-LOG-001: Invalid uploaded artifacts ZIP").build();
        }

        String agentGroup = null;
        String agentInstance = null;
        // Retrieve the agent group header from request
        if (httpHeaders.getRequestHeader("namespace") != null) {
            agentGroup = httpHeaders.getRequestHeader("namespace").get(0);
        }
        // Retrieve the agent instance header from request
        if (httpHeaders.getRequestHeader("agentInstanceId") != null) {
            agentInstance = httpHeaders.getRequestHeader("agentInstanceId").get(0);
        }
        // If the agent group is not provided or it is empty, then return a REST response indicating that the request
        // was invalid
        if (agentGroup == null || agentGroup.isEmpty() || containsPathSeparator(agentGroup)) {
            LOGGER.log(Level.SEVERE, "Unable to process request. Invalid agent group.");
            return Response.status(Status.BAD_REQUEST).entity("CA-ERR-LOG-002: Invalid agent group in request.").build();
        }

        // If the agent instance is not provided or it is empty, then return a REST response indicating that the request
        // was invalid
        if (agentInstance == null || agentInstance.isEmpty() || containsPathSeparator(agentInstance)) {
            LOGGER.log(Level.SEVERE,
                       "Agent log file upload processing failed due to invalid Agent InstanceID");
            return Response.status(Status.BAD_REQUEST).entity("CA-ERR-LOG-003: Invalid agent InstanceID in request.").build();
        }
        // Get the log file and place it in the appropriate domain
        String fName = "templogs" + System.currentTimeMillis() + ".zip";
        String logFilePrefix = agentGroup + "_" + agentInstance + "_";

        java.nio.file.Path logsDirPath = null;

        // Create the agent logs folder if not already present.
        try {
            logsDirPath = Paths.get(UPLOAD_FOLDER);
            createFolderIfNotExists(logsDirPath);
        } catch (Exception e) {
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity("CA-ERR-LOG-004: folder creation failed").build();
        }

        // Save the file to the above declared location on the server
        java.nio.file.Path uploadFilePath = logsDirPath.resolve(fName);
        try {
            saveToFileNUnzip(uploadedInputStream, uploadFilePath, logFilePrefix);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to upload agent log file. Error during save due to: {0}",
                       e.getMessage());
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity("CA-ERR-LOG-005: Unable to upload agent log file. Error during save "
                                                                                + e.getMessage()).build();
        }

        return Response.status(Status.OK).build();
    }

    /**
     * Checks whether a header value contains a path separator, so it cannot leave the logs folder.
     * 
     * @param value The header value.
     * @return true if the value contains a path separator.
     */
    private static boolean containsPathSeparator(String value) {
        return value.indexOf('/') >= 0 || value.indexOf('\\') >= 0;
    }

    private void saveToFileNUnzip(InputStream inStream, java.nio.file.Path target,
                                  String logfilePrefix) throws IOException {

        try {
            Files.copy(inStream, target);
            unzipLogFiles(target, target.getParent(), logfilePrefix);
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (target != null) {
                    Files.deleteIfExists(target);
                }
            } catch (Exception e) {
                // Ignore exception from closing stream or deleting the temporary file.
            }
        }

    }

    /**
     * Unzip a zip archive of log file(s) and gzip each one to the agent log files folder on the server.
     * 
     * @param zipFile The path to the zip file
     * @param destDir The path for the agent log file(s) directory.
     * @param logfilePrefix The prefix for the names of the extracted log file(s).
     * @throws IOException In case an I/O error occurs unzipping the log file(s).
     */
    private void unzipLogFiles(java.nio.file.Path zipFile,
                               final java.nio.file.Path destDir,
                               final String logfilePrefix) throws IOException {
        FileSystem zipFileSystem = null;
        try {
            zipFileSystem = FileSystems.newFileSystem(zipFile, (ClassLoader) null);

            java.nio.file.Path root = zipFileSystem.getRootDirectories().iterator().next();

            Files.walkFileTree(root, new SimpleFileVisitor<java.nio.file.Path>() {
                @Override
                public FileVisitResult visitFile(java.nio.file.Path file,
                                                 BasicFileAttributes attrs) throws IOException {
                    String fileName = file.getFileName().toString();
                    // A name without a dot keeps its whole name and gets no extension.
                    int extStart = fileName.lastIndexOf(".") < 0 ? fileName.length() : fileName.lastIndexOf(".");
                    String fileNameWithoutExt =
                        fileName.substring(0, extStart);
                    String fileExt = fileName.substring(extStart);
                    try (GZIPOutputStream gzipOS = new GZIPOutputStream(new FileOutputStream(destDir.resolve(logfilePrefix +
                                                                                                             fileNameWithoutExt +
                                                                                                             System.currentTimeMillis() +
                                                                                                             fileExt +
                                                                                                             ".gz").toFile()))) {
                        Files.copy(file, gzipOS);
                    } catch (DirectoryNotEmptyException e) {
                    } // No operation
                    return FileVisitResult.CONTINUE;
                }
            });
        } finally {
            try {
                if (zipFileSystem != null) {
                    zipFileSystem.close();
                }
            } catch (Exception e) {
                // Ignore exception in closure
            }
        }
    }

    /**
     * Create the folder if it does not exist.
     * 
     * @param dirName The path to the folder.
     * @throws Exception In case the folder can't be created.
     */
    private void createFolderIfNotExists(java.nio.file.Path dirName) throws Exception {
        Files.createDirectories(dirName);
    }

    /**
     * Checks if the input stream is empty or not. If the stream is empty then throw a suitable exception.
     * 
     * @param inputStream The stream to check.
     * @return The stream to check.
     * @throws Exception If the input stream is empty.
     */

    private static InputStream checkStreamIsNotEmpty(InputStream inputStream) throws Exception {
        if (inputStream == null) {
            throw new Exception("Invalid log artifacts.");
        }
        PushbackInputStream pushbackInputStream = new PushbackInputStream(inputStream);
        int b = pushbackInputStream.read();
        if (b == -1) {
            throw new Exception("No byte can be read from stream ");
        }
        pushbackInputStream.unread(b);
        return pushbackInputStream;

    }
}

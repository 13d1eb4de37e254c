/*
 * Exposes upload, download, existence, delete, checksum and logical-path operations on a virtual
 * file system over REST. Every endpoint follows the same path: the vfsconfig header is
 * Base64-decoded and bound to a FileSystemConfiguration, the VirtualFileSystemView instance maps
 * it to a file system, and the filepath header picks the file. An IOException from the file
 * operation becomes a 500 whose text repeats the exception message. Results go back as plain text,
 * except downloads, which stream the file content.
 */
package oracle.cloud.connectivity.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.xml.bind.DatatypeConverter;

import oracle.tip.adapter.api.vfs.FileSystemConfiguration;
import oracle.tip.adapter.api.vfs.VirtualFile;
import oracle.tip.adapter.api.vfs.VirtualFileSystem;
import oracle.tip.adapter.api.vfs.VirtualFileSystemView;

/**
 * Exposes REST API's to perform operations on Virtual File System
 *
 */
@Path("v1/vfs")
public class VirtualFileSystemResource {

	private static final Logger LOGGER = Logger
			.getLogger(VirtualFileSystemResource.class.getName());

	/**
	 * Matched as an exact token in Accept-Encoding and echoed in Content-Encoding on downloads.
	 */
	private static final String CONTENT_ENCODING = "gzip";
	private static final String ACCEPT_ENCODING_HEADER = "Accept-Encoding",
			CONTENT_ENCODING_HEADER = "Content-Encoding";

	@POST
	@Path("/upload")
	@Produces(MediaType.TEXT_PLAIN)
	@Consumes(MediaType.APPLICATION_OCTET_STREAM)
	public Response uploadFile(@HeaderParam("vfsconfig") String vfsconfig,
			@HeaderParam("filepath") String path, InputStream inputStream) {
		LOGGER.log(Level.FINE, "Received vfsconfig base64 string [" + vfsconfig
				+ "]");
		// getFileSystemConfigurationFromBase64EncodedString returns null when the decoded JSON
		// cannot be read.
		FileSystemConfiguration configuration = getFileSystemConfigurationFromBase64EncodedString(vfsconfig);
		VirtualFileSystem fileSystem = VirtualFileSystemView.getInstance()
				.getFileSystem(configuration);

		ResponseBuilder response = null;
		try {
			// createOrGetFile lets an upload target a path that need not exist yet; the request
			// body is then written into it.
			VirtualFile virtualFile = fileSystem.createOrGetFile(path);
			virtualFile.writeTo(inputStream);
			LOGGER.log(Level.FINE,
					"File Reference Returned to Ground = "
							+ virtualFile.getLogicalPath());
			// The reply body is the file's logical path.
			response = Response.ok(virtualFile.getLogicalPath());
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE,
					"Upload failed due to exception : " + e.getMessage(), e);
			return Response
					.serverError()
					.entity("Upload failed due to exception : "
							+ e.getMessage()).build();
		} finally {
			// The request stream is closed on success and failure alike; a close error is only
			// logged and does not change the response.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException io) {
					LOGGER.log(Level.SEVERE, "Could not close the input stream : " + io.getMessage(), io);
				}
			}
		}
		return response.build();
	}

	@GET
	@Path("/download")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response downloadFile(@HeaderParam("vfsconfig") String vfsconfig,
			@HeaderParam("filepath") String path,
			@HeaderParam(ACCEPT_ENCODING_HEADER) String acceptEncodingHeaderValue) {
		LOGGER.log(Level.FINE, "Received vfsconfig base64 string [" + vfsconfig
				+ "]");
		FileSystemConfiguration configuration = getFileSystemConfigurationFromBase64EncodedString(vfsconfig);
		VirtualFileSystem fileSystem = VirtualFileSystemView.getInstance()
				.getFileSystem(configuration);
		ResponseBuilder response = null;
		try {
			// getFile is used instead of createOrGetFile, and a file that does not exist gives 404
			// with the path in the text.
			VirtualFile virtualFile = fileSystem.getFile(path);
			if (!virtualFile.exists()) {
				return Response.status(Response.Status.NOT_FOUND)
						.entity("File not found : " + path).build();
			}
			// The entity is the file's input stream, which the JAX-RS runtime writes out as the
			// body.
			response = Response.ok(virtualFile.getInputStream());

			if (acceptEncodingHeaderValue != null) {
				// The header is split on commas with surrounding whitespace. For example,
				// "deflate, gzip" gives ["deflate", "gzip"] and adds the header, while
				// "gzip;q=0.5" stays one token and adds nothing. Only the header is set here; the
				// stream is passed on as read.
				String[] encodings = acceptEncodingHeaderValue.split("\\s*,\\s*");
				List<String> encodingList = Arrays.asList(encodings);
				if (encodingList.contains(CONTENT_ENCODING)) {
					response.header(CONTENT_ENCODING_HEADER, CONTENT_ENCODING);
				}
			}
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE,
					"Download failed due to exception : " + e.getMessage(), e);
			return Response
					.serverError()
					.entity("Download failed due to exception : "
							+ e.getMessage()).build();
		}
		return response.build();
	}

	@GET
	@Path("/exists")
	@Produces(MediaType.TEXT_PLAIN)
	public Response existsInTable(@HeaderParam("vfsconfig") String vfsconfig,
			@HeaderParam("filepath") String path) {
		LOGGER.log(Level.FINE, "Received vfsconfig base64 string [" + vfsconfig
				+ "]");
		boolean exists = false;
		FileSystemConfiguration configuration = getFileSystemConfigurationFromBase64EncodedString(vfsconfig);
		VirtualFileSystem fileSystem = VirtualFileSystemView.getInstance()
				.getFileSystem(configuration);
		ResponseBuilder response = null;
		try {
			// The reply is the text "true" or "false" from exists.
			VirtualFile virtualFile = fileSystem.getFile(path);
			exists = virtualFile.exists();
			response = Response.ok(Boolean.toString(exists));
		} catch (IOException e) {
			LOGGER.log(
					Level.SEVERE,
					"Failed to check existance of file [" + path
							+ "] due to exception : " + e.getMessage(), e);
			return Response
					.serverError()
					.entity("Failed to check existance of file [" + path
							+ "] due to exception : " + e.getMessage()).build();
		}
		return response.build();
	}

	@DELETE
	@Path("/delete")
	@Produces(MediaType.TEXT_PLAIN)
	public Response deleteFromTable(@HeaderParam("vfsconfig") String vfsconfig,
			@HeaderParam("filepath") String path) {
		LOGGER.log(Level.FINE, "Received vfsconfig base64 string [" + vfsconfig
				+ "]");
		boolean deleted = false;
		FileSystemConfiguration configuration = getFileSystemConfigurationFromBase64EncodedString(vfsconfig);
		VirtualFileSystem fileSystem = VirtualFileSystemView.getInstance()
				.getFileSystem(configuration);
		ResponseBuilder response = null;
		try {
			VirtualFile virtualFile = fileSystem.getFile(path);
			// The reply is delete's result as the text "true" or "false".
			deleted = virtualFile.delete();
			response = Response.ok(Boolean.toString(deleted));
		} catch (IOException e) {
			LOGGER.log(
					Level.SEVERE,
					"Failed to check existance of file [" + path
							+ "] due to exception : " + e.getMessage(), e);
			return Response
					.serverError()
					.entity("Failed to check existance of file [" + path
							+ "] due to exception : " + e.getMessage()).build();
		}
		return response.build();
	}

	@GET
	@Path("/checksum")
	@Produces(MediaType.TEXT_PLAIN)
	public Response checksumFromTable(
			@HeaderParam("vfsconfig") String vfsconfig,
			@HeaderParam("filepath") String path,
			@HeaderParam("algorithm") String algorithm) {
		LOGGER.log(Level.FINE, "Received vfsconfig base64 string [" + vfsconfig
				+ "]");
		String checksum = null;
		FileSystemConfiguration configuration = getFileSystemConfigurationFromBase64EncodedString(vfsconfig);
		VirtualFileSystem fileSystem = VirtualFileSystemView.getInstance()
				.getFileSystem(configuration);
		ResponseBuilder response = null;
		try {
			// Unlike exists and download, this looks the file up with createOrGetFile.
			VirtualFile virtualFile = fileSystem.createOrGetFile(path);
			// A missing algorithm header defaults to MD5; any other name is passed to checksum as
			// given.
			if (algorithm == null) algorithm = "MD5";
			checksum = virtualFile.checksum(algorithm);
			response = Response.ok(checksum);
		} catch (IOException e) {
			LOGGER.log(
					Level.SEVERE,
					"Failed to get checksum of file [" + path
							+ "] due to exception : " + e.getMessage(), e);
			return Response
					.serverError()
					.entity("Failed to get checksum of file [" + path
							+ "] due to exception : " + e.getMessage()).build();
		}
		return response.build();
	}

	@GET
	@Path("/logicalpath")
	@Produces(MediaType.TEXT_PLAIN)
	public Response getLogicalPath(
			@HeaderParam("vfsconfig") String vfsconfig,
			@HeaderParam("filepath") String path) {
		LOGGER.log(Level.FINE, "Received vfsconfig base64 string [" + vfsconfig
				+ "]");
		String logicalPath = null;
		FileSystemConfiguration configuration = getFileSystemConfigurationFromBase64EncodedString(vfsconfig);
		VirtualFileSystem fileSystem = VirtualFileSystemView.getInstance()
				.getFileSystem(configuration);
		ResponseBuilder response = null;
		try {
			// Resolved with createOrGetFile, like upload and checksum.
			VirtualFile virtualFile = fileSystem.createOrGetFile(path);
			logicalPath = virtualFile.getLogicalPath();
			response = Response.ok(logicalPath);
		} catch (IOException e) {
			LOGGER.log(
					Level.SEVERE,
					"Failed to get logical path of file [" + path
							+ "] due to exception : " + e.getMessage(), e);
			return Response
					.serverError()
					.entity("Failed to get logical path of file [" + path
							+ "] due to exception : " + e.getMessage()).build();
		}
		return response.build();
	}

	private FileSystemConfiguration getFileSystemConfigurationFromBase64EncodedString(
			String encodedConfig) {
		FileSystemConfiguration fsconfig = null;
		ByteArrayInputStream bis = null;
		ObjectInputStream in = null;
		try {
			// The header is Base64 text whose decoded bytes are JSON, which Jackson binds to
			// FileSystemConfiguration.
			byte[] bin = DatatypeConverter.parseBase64Binary(encodedConfig);
			ObjectMapper objectMapper = new ObjectMapper();
			return objectMapper.readValue(bin, FileSystemConfiguration.class);
		} catch (IOException i) {
			// Jackson parse and binding errors are IOExceptions; they are logged and fsconfig,
			// still null, is returned, so callers get no configuration rather than an exception.
			LOGGER.log(Level.SEVERE, "Failed to deserialize FileSystemConfiguration due to exception : " + i.getMessage(), i);
			return fsconfig;
		}
	}
}

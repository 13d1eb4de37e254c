/*
 * Receives an agent health report over POST and may gunzip it first. It binds the JSON to an agent
 * properties class loaded by name and hands the result to a status updater obtained from a
 * factory, all through reflection, so none of those types is needed at compile time.
 * setAgentHealth drives the flow, uncompress and convertToByteArray produce the bytes, and
 * isZipException decides whether a decompression failure is tolerated. Every failure is logged and
 * answered with the plain text "not able to update" rather than an error status.
 */
package oracle.cloud.connectivity.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipException;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

@Path("1.0.0/monitor")
public class AgentMonitoringResource {
	@Context
	UriInfo uriInfo;
	private static final Logger LOGGER = Logger
			.getLogger(AgentMonitoringResource.class.getName());

	@POST
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public String setAgentHealth(String jsonString) {

		try {
			// convert the string to an ISO-8859-1 byte array
			byte[] byteArray = jsonString.getBytes(StandardCharsets.ISO_8859_1);
			// Un-zip the payload. In case the gzip does not work, we will still
			// process the payload.
			try {
				// On success, the payload is replaced by what convertToByteArray returns for the
				// utility's result.
				byteArray = uncompress(byteArray);
			} catch (Exception e) {
				// Un-compress exception, not a gzipped payload. Proceed.
				if (!isZipException(e)) {
					// Any failure not caused by a ZipException, such as the utility class being
					// absent, reaches the outer handler and ends the request.
					throw e;
				}
			}

			// convert back to a string using ISO-8859-1
			jsonString = new String(byteArray, StandardCharsets.ISO_8859_1);
			// Skip starting characters until first curly brace is found
			jsonString = jsonString.substring(jsonString.indexOf("{", 0));
		
			// jsonString now starts at its first '{'; with no brace, indexOf returns -1 and
			// substring throws, which the outer catch reports as a failed update. This class
			// object is also the parameter type used to find updateAgentStatus below.
			Class agentPropertiesData = Class.forName("oracle.cloud.cpi.agent.monitor.message.AgentPropertiesData");						 
			ObjectMapper mapper = new ObjectMapper();
			Object agentPropertiesDataObj = mapper.readValue(jsonString , Class.forName("oracle.cloud.cpi.agent.monitor.message.AgentPropertiesData"));
			Class agentStatusFactoryClass = Class.forName("oracle.cloud.cpi.agent.monitor.api.AgentStatusFactory");
			// A null parameter-type array means no parameters, and getInstance is invoked with a
			// null target, so it must be static.
			Method getInstanceMethod = agentStatusFactoryClass.getDeclaredMethod("getInstance", null);
			Object agentStatusFactoryObj = getInstanceMethod.invoke(null, null);
			Method createAgentStatusUpdaterMethod = agentStatusFactoryClass.getDeclaredMethod("createAgentStatusUpdater", null);
			Object agentStatusUpdaterObj = createAgentStatusUpdaterMethod.invoke(agentStatusFactoryObj, null);
			// Looked up with getDeclaredMethod on the updater's runtime class, so
			// updateAgentStatus must be declared on that class itself, not only inherited.
			Method method = agentStatusUpdaterObj.getClass().getDeclaredMethod("updateAgentStatus", agentPropertiesData);
			// The Boolean result is unboxed, and a false result is turned into an exception so it
			// follows the same logging path as any other failure.
			boolean response = (boolean)method.invoke(agentStatusUpdaterObj, agentPropertiesDataObj);
			if (!response) {
				throw new Exception("Unable to update Agent Health Status");
			}
		} catch (Exception e) {

			LOGGER.log(Level.SEVERE,
					"Unable to update Agent Health Status due to {0}",
					e.getMessage());
			
			// The stack trace is logged only at FINER; the SEVERE entry carries just the message.
			if (LOGGER.isLoggable(Level.FINER))
				LOGGER.log(Level.FINER, "Unable to update Agent Health Status",
						e);
			
			return "not able to update";
		}

		return "Agent Monitoring Status Updated";
	}

	private byte[] uncompress(byte[] zippedStream) throws Exception {
		Class compressionUtil = Class.forName("oracle.cloud.cpi.common.util.CompressionUtil");
		// uncompress is found with a byte[] parameter and invoked statically, so anything it
		// throws arrives wrapped in InvocationTargetException, which is why isZipException
		// inspects the cause.
		Method uncompress = compressionUtil.getDeclaredMethod("uncompress", zippedStream.getClass());
		return convertToByteArray(uncompress.invoke(null, new Object [] {zippedStream}));
	}
	
	private boolean isZipException(Exception e) {
		boolean flag = false;
		// Only the direct cause is checked, so a ZipException thrown directly, or one nested two
		// levels deep, gives false.
		if (e != null && e.getCause() != null) {
			if (e.getCause() instanceof ZipException) {
				flag = true;
			}
		}
		return flag;
	}
	
	private byte[] convertToByteArray(Object obj) throws Exception {
		byte[] bytes = null;
		ByteArrayOutputStream bos = null;
		ObjectOutputStream oos = null;
		try {
			bos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bos);
			// Writes obj with Java serialization and returns the whole stream as a byte array.
			oos.writeObject(obj);
			oos.flush();
			bytes = bos.toByteArray();
		} finally {
			if (oos != null) {
				// The bytes were captured before closing, so the close order does not affect the
				// result.
				oos.close();
			}
			if (bos != null) {
				bos.close();
			}
		}
		return bytes;
	}
}

/*
 * Runs a connection test for an application definition with a given account and reports the
 * outcome. A 200 status means success and is returned as null; any other status has its body
 * parsed into a CCSError for the caller. Request and parse failures are raised as
 * ConnectivityServiceException.
 */
package oracle.cloud.connectivity.ccs.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import oracle.cloud.adapter.rest.client.AdapterRestHttpResponse;
import oracle.cloud.connectivity.ccs.json.CCSError;
import oracle.cloud.connectivity.services.ConnectivityServiceException;
import oracle.tip.tools.ide.adapters.cloud.impl.util.rest.RESTHelper;

public class CCSOCDLUtils {
	
	private static Logger serviceLogger = Logger.getLogger("oracle.soa.adapter.cloud");


	
	public static CCSError test(String appDefinitionId, String accountId) throws ConnectivityServiceException { 
		Map<String, String> headerMap = CCSUtils.getAuthHeaders();
        headerMap.put("Content-Type", MediaType.APPLICATION_JSON);
		// The test URL is the API endpoint plus the definition id plus "/test", e.g.
		// ".../d1/test"; accountId goes as a query parameter.
		String targetTestURL = CCSUtils.getCCSApiEndpointURL() + "/" +appDefinitionId+ "/test";
		serviceLogger.log(Level.FINER,"Testing CCS " +targetTestURL);
		MultivaluedMap<String, String> params = new MultivaluedHashMap<String, String>();
        params.add("accountId", accountId);
	    AdapterRestHttpResponse response = null;
		try {
			response = RESTHelper.invokeGet(new URL(targetTestURL), headerMap, params,MediaType.APPLICATION_JSON_TYPE);
			serviceLogger.log(Level.FINER,"Test returned (from ssi) status code "+ response.getStatus());
			// Only status 200 counts as success; other 2xx codes such as 204 also take the
			// error-parsing branch.
			if (response.getStatus() == Response.Status.OK.getStatusCode()) {
				return null;
			} else {
				// The body is read fully into bytes and then parsed from memory, so the stream
				// closed in finally is a local byte array stream.
				byte[] data = response.readEntity(byte[].class);
					
				InputStream inputStream = new ByteArrayInputStream(data);
				try {
					ObjectMapper mapper = new ObjectMapper();
					return mapper.readValue(inputStream, CCSError.class);

				} catch (IOException e) {
					throw new ConnectivityServiceException(e);
				} finally {
					try {
						inputStream.close();
					} catch (IOException ioe) {
					}
				}

			}
		} catch (ConnectivityServiceException e1) {
			throw new ConnectivityServiceException(e1);
		} catch (MalformedURLException e1) {
			throw new ConnectivityServiceException(e1);
		}
     		
	}

}

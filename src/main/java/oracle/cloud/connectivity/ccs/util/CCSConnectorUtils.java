/*
 * Static helpers that create, update and look up application instances over REST through CCSUtils
 * endpoints and auth headers. Each method builds a JSON content-type header, sends the request
 * with RESTHelper, and binds the reply to ConnectorResponse or to a Connectors list. The response
 * stream is closed in a finally block and IOException is wrapped in ConnectivityServiceException.
 * Instances can be looked up by their own id or by definition id plus catalog.
 */
package oracle.cloud.connectivity.ccs.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import oracle.cloud.connectivity.ccs.json.connector.ConnectorResponse;
import oracle.cloud.connectivity.ccs.json.connector.Connectors;
import oracle.cloud.connectivity.services.ConnectivityServiceException;
import oracle.tip.tools.ide.adapters.cloud.impl.util.rest.RESTHelper;

public class CCSConnectorUtils {
	
	private static Logger serviceLogger = Logger.getLogger("oracle.soa.adapter.cloud");

	
	
	/**
	 * The type parameter only lets any request object be passed; Jackson serializes it by its
	 * runtime class, and the reply is always bound to ConnectorResponse.
	 */
	public static <CreateRequest> ConnectorResponse createAppInstance(CreateRequest createInstanceRequest) throws ConnectivityServiceException {

		Map<String, String> headerMap = CCSUtils.getAuthHeaders();
		headerMap.put("Content-Type", MediaType.APPLICATION_JSON); 
	   ObjectMapper mapper = new ObjectMapper();
	   String url = CCSUtils.getCCSEntityEndpointURL(CCSUtils.APPINSTANCES);
	   InputStream input = null;
	   ConnectorResponse appInstance;
	   
	   try {
		   input  = RESTHelper.invokePostRequest(url, mapper.writeValueAsBytes(createInstanceRequest), headerMap, null, MediaType.APPLICATION_JSON_TYPE);
		   appInstance = mapper.readValue(input, ConnectorResponse.class);
		   // Logging happens inside the try, so a reply that fails to bind is reported as the
		   // wrapped IOException before anything is logged.
		   serviceLogger.log(Level.FINEST, "AppInstance created: id: " + appInstance.getId());
		} catch (IOException e) {
			throw new ConnectivityServiceException(e);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {

				}
            }
		}

		return appInstance;

	}
  
   /**
    * PUTs the serialized request to the instance URL built from instanceId and binds the updated
    * instance from the reply.
    */
   public static <UpdateRequest> ConnectorResponse updateAppInstance(String instanceId, UpdateRequest updateInstanceRequest) throws ConnectivityServiceException {

	   Map<String, String> headerMap = CCSUtils.getAuthHeaders();
	   headerMap.put("Content-Type", MediaType.APPLICATION_JSON);
	   ObjectMapper mapper = new ObjectMapper();
	   String url = CCSUtils.getCCSEntityEndpointURL(CCSUtils.APPINSTANCES) + "/" + instanceId;
	   InputStream input = null;
	   ConnectorResponse appInstance;
	   
		try {
			
			input =  RESTHelper.invokePutRequest(url, mapper.writeValueAsBytes(updateInstanceRequest), headerMap, null, MediaType.APPLICATION_JSON_TYPE);
			appInstance = mapper.readValue(input, ConnectorResponse.class);
			serviceLogger.log(Level.FINEST, "AppInstance update in SSI: id: " + appInstance.getId());
		} catch (IOException e) {
			throw new ConnectivityServiceException(e);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {

				}
            }
		}

		return appInstance;
	}

   /**
    * Plain GET of one instance by id. The log line reads the id from the bound response, so it
    * expects the reply to bind to a non-null object.
    */
   public static ConnectorResponse getAppInstance(String instanceId) throws ConnectivityServiceException {
       Map<String, String> headerMap = CCSUtils.getAuthHeaders();
       InputStream input = null;
       headerMap.put("Content-Type", MediaType.APPLICATION_JSON);
       ObjectMapper mapper = new ObjectMapper();
       String url = CCSUtils.getCCSEntityEndpointURL(CCSUtils.APPINSTANCES) + "/" + instanceId;
       ConnectorResponse appInstance;
       try {
           input = RESTHelper.invokeGetRequest(url, headerMap, null, MediaType.APPLICATION_JSON_TYPE);
           appInstance = mapper.readValue(input, ConnectorResponse.class);
           serviceLogger.log(Level.FINEST, "AppInstance returns from SSI: id: " + appInstance.getId());
       } catch (IOException e) {
           throw new ConnectivityServiceException(e);
       } finally {
           if (input != null) {
               try {
                   input.close();
               } catch (IOException e) {

               }
           }
       }

       return appInstance;
   }

	
	/**
	 * Queries the instances collection instead of a single instance URL, so the result depends on
	 * the filters sent as query parameters.
	 */
	public static ConnectorResponse getAppInstance(String appDefinitionId, String catalog) throws ConnectivityServiceException {

		InputStream input = null;
		String targetURI = CCSUtils.getCCSEntityEndpointURL(CCSUtils.APPINSTANCES);
		serviceLogger.log(Level.FINEST, "target appinstance URL is " + targetURI);
		try {
			// catalog and appDefinitionId travel as query parameters, e.g.
			// "?catalog=c1&appDefinitionId=d1".
			MultivaluedMap<String, String> params = new MultivaluedHashMap<String, String>();
			params.add("catalog", catalog);
			params.add("appDefinitionId", appDefinitionId);
			Map<String, String> headerMap = CCSUtils.getAuthHeaders();
			headerMap.put("Content-Type", MediaType.APPLICATION_JSON);
			
			input = RESTHelper.invokeGetRequest(targetURI, headerMap, params, MediaType.APPLICATION_JSON_TYPE);
			ObjectMapper mapper = new ObjectMapper();
			
			Connectors connectors = mapper.readValue(input, Connectors.class);
			// When several instances match, only the first item is returned; a null list, an empty
			// list or a null Connectors yields null instead of an exception.
			if (connectors != null && connectors.getItems()  != null && connectors.getItems().size() > 0){
				
				return connectors.getItems().get(0);
				
			}
			else{
				return null;
			}
		} catch (IOException e) {
			throw new ConnectivityServiceException(e);

		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {

				}
			}
		}

	}


	

	
}

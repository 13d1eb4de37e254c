/*
 * Static helpers that read and write connectivity accounts over REST, using endpoint URLs and auth
 * headers from CCSUtils. Two helpers fetch an application instance's account schema as a JSON tree
 * to read its auth section: whether it holds a username field, or the name of its single key
 * field. The rest send or fetch account JSON and map the reply to AccountResponse.
 * initializeAccount picks update or create from the given id and insists that the reply carries an
 * account id. Each request closes its response stream in a finally block and wraps IOException in
 * ConnectivityServiceException.
 */
package oracle.cloud.connectivity.ccs.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;

import oracle.cloud.connectivity.ccs.json.account.AccountResponse;
import oracle.cloud.connectivity.ccs.json.account.CreateAccountRequest;
import oracle.cloud.connectivity.services.ConnectivityServiceException;
import oracle.tip.tools.ide.adapters.cloud.impl.util.rest.RESTHelper;

public class CCSAccountUtils {

		
		private static Logger serviceLogger = Logger.getLogger("oracle.soa.adapter.cloud");
		
		
		
		/**
		 * Fetches the schema as a raw JsonNode rather than a bound type, so callers can probe
		 * arbitrary paths in it.
		 */
		private static JsonNode getAccountSchema(String appInstanceId) throws ConnectivityServiceException {
			
			String url = CCSUtils.getCCSEntityEndpointURL(CCSUtils.APPINSTANCES);
			// For example, id "ai1" gives ".../ai1/accountschema" under the app instances
			// endpoint.
			url += "/" + appInstanceId + "/accountschema";
			Map<String, String> headerMap = CCSUtils.getAuthHeaders();
			headerMap.put("Content-Type", MediaType.APPLICATION_JSON);
			InputStream input = RESTHelper.invokeGetRequest(url, headerMap, null, MediaType.APPLICATION_JSON_TYPE);
			ObjectMapper mapper = new ObjectMapper();
			
			JsonNode accountSchema;
			
			try {
				accountSchema = mapper.readTree(input);
			} catch (IOException e) {
				throw new ConnectivityServiceException(e);
			} finally {
				// The close runs whether or not parsing failed; an error from close is dropped so
				// that it cannot hide the parse result or the parse exception.
				try {
					input.close();
				} catch (IOException e) {
				}
			}

			return accountSchema;
		}
		
		public static boolean isOAuth2Password(String appInstanceId) throws ConnectivityServiceException {
			
			JsonNode accountSchema = getAccountSchema(appInstanceId);
			
			if (accountSchema == null) {
				throw new ConnectivityServiceException("Empty account schema returned from SSI");				
			}
			serviceLogger.log(Level.FINEST, "Account schema returned");

			// at() never returns null; a missing path gives a missing node, so the check below
			// needs no null test.
			JsonNode username = accountSchema.at("/properties/auth/properties/username");
			

			
			return !username.isMissingNode();
				
		}

		public static String getSingleApiKeyAuthKeyName(String appInstanceId) throws ConnectivityServiceException{
			JsonNode accountSchema = getAccountSchema(appInstanceId);
			if (accountSchema == null) {
				throw new ConnectivityServiceException("Empty account schema returned");				
			}
			
			// If the auth properties path is absent, the missing node has size 0, so this case
			// also throws below.
			JsonNode props = accountSchema.at("/properties/auth/properties");
			
			// Exactly one field is accepted: {"apiKey":{...}} passes, while zero or two fields
			// throw.
			if(props.size()!=1){
				throw new ConnectivityServiceException("Only single api key is supported");	
			}
			
			// Returns the name of that single field, e.g. "apiKey", not its value.
			return props.fieldNames().next();
		
		}
		
		
		/**
		 * Maps the reply to AccountResponse; the stream is closed only if the request got as far
		 * as returning one.
		 */
		public static AccountResponse getAccount(String accountId) throws ConnectivityServiceException{
			InputStream input = null;
			try{ 
				Map<String, String> headerMap = CCSUtils.getAuthHeaders();
				headerMap.put("Content-Type", MediaType.APPLICATION_JSON);
				input  = RESTHelper.invokeGetRequest(CCSUtils.getCCSEntityEndpointURL(CCSUtils.ACCOUNTS) + "/" + accountId, headerMap, null, MediaType.APPLICATION_JSON_TYPE);
				
				ObjectMapper mapper = new ObjectMapper();
				return mapper.readValue(input, AccountResponse.class);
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

		
		/**
		 * Serializes the request to JSON bytes, POSTs it to the accounts collection and binds the
		 * reply. Logging reads the account id after the stream is closed.
		 */
		public static AccountResponse createAccount(CreateAccountRequest createAccountRequest) throws ConnectivityServiceException {

			
			ObjectMapper mapper = new ObjectMapper();
			Map<String, String> headerMap = CCSUtils.getAuthHeaders();
			headerMap.put("Content-Type", MediaType.APPLICATION_JSON);
			String url = CCSUtils.getCCSEntityEndpointURL(CCSUtils.ACCOUNTS);
			InputStream input = null;
			AccountResponse accountResponse;
			
			try{ 
				input  = RESTHelper.invokePostRequest(url, mapper.writeValueAsBytes(createAccountRequest), headerMap, null, MediaType.APPLICATION_JSON_TYPE);
				accountResponse = mapper.readValue(input, AccountResponse.class);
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
			serviceLogger.log(Level.FINEST, "Account created in SSI with id: " + accountResponse.getAccountId());
			return accountResponse;
	}


	/**
	 * Same as createAccount but PUTs to the account's own URL, reusing CreateAccountRequest as the
	 * body type.
	 */
	public static AccountResponse updateAccount(CreateAccountRequest updateAccountRequest, String accountId) throws ConnectivityServiceException {

			ObjectMapper mapper = new ObjectMapper();
			Map<String, String> headerMap = CCSUtils.getAuthHeaders();
			headerMap.put("Content-Type", MediaType.APPLICATION_JSON);
			String url = CCSUtils.getCCSEntityEndpointURL(CCSUtils.ACCOUNTS)+ "/" + accountId;
			InputStream input = null;
			AccountResponse accountResponse;

			try {
				input = RESTHelper.invokePutRequest(url, mapper.writeValueAsBytes(updateAccountRequest), headerMap, null, MediaType.APPLICATION_JSON_TYPE);
				accountResponse = mapper.readValue(input, AccountResponse.class);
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
			serviceLogger.log(Level.FINEST, "Account updated in SSI with id: " + accountResponse.getAccountId());
			return accountResponse;
		}

		public static String initializeAccount(String accountId,CreateAccountRequest request) throws ConnectivityServiceException{

			AccountResponse accountResponse;

			// an existing account id is updated, otherwise a new account is created
			if(accountId != null && !accountId.equals("dummy")) {
				accountResponse = updateAccount(request, accountId);
		    }
		    else {
		    	accountResponse = createAccount(request);
			 }
			// A null response or a response without an id both lead to the exception below, so
			// callers always get a non-null id back.
			accountId = accountResponse == null? null: accountResponse.getAccountId();
			if(accountId == null) {
				throw new ConnectivityServiceException("Error: NULL account id returned from CCS, try testing the connection again.");
			}
			 serviceLogger.log(Level.FINER,
		              "Successfully created Account in SSI, returned Id - " + accountId );
			 return accountId;
			} 



		
		
		
}

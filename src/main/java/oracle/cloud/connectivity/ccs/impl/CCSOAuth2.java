/*
 * Sets up an OAuth connector against the CCS service through static helper classes. test checks an
 * account against the app definition and turns any returned error into a failing PingStatus.
 * createOrUpdateAppInstance and getAppInstance obtain an app instance id and store it under
 * "appInstanceId" in the given connection properties. getAccount later reads that key to create or
 * update an account, then stores the resulting id under "account-id" in the credentials, so one of
 * the instance methods must run before it. In both id slots the value "dummy" is handled like a
 * missing id and forces creation.
 */
package oracle.cloud.connectivity.ccs.impl;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.connectivity.ccs.json.CCSError;
import oracle.cloud.connectivity.ccs.json.account.AccountResponse;
import oracle.cloud.connectivity.ccs.json.account.CreateAccountRequest;
import oracle.cloud.connectivity.ccs.json.connector.ConnectorResponse;
import oracle.cloud.connectivity.ccs.json.connector.CreateConnectorRequest;
import oracle.cloud.connectivity.ccs.util.CCSAccountUtils;
import oracle.cloud.connectivity.ccs.util.CCSConnectorUtils;
import oracle.cloud.connectivity.ccs.util.CCSOCDLUtils;
import oracle.cloud.connectivity.ccs.util.CCSUtils;
import oracle.cloud.connectivity.services.ConnectivityServiceException;
import oracle.tip.tools.ide.adapters.cloud.api.connection.CloudConnection;
import oracle.tip.tools.ide.adapters.cloud.api.connection.PingStatus;

/**
 * 
 * CCS Resource provider implementation for OAuth resource providers.
 *
 */
public class CCSOAuth2 implements ICCSApp {
	
	//Initialize logger	
	private Logger serviceLogger = Logger.getLogger("oracle.soa.adapter.cloud");
	/**
	 * Only test reads these two fields; the other methods work solely on their parameters.
	 */
	private CloudConnection ccsAdapterConnection;
	private String appDefinitionId;
	
	/**
	 * Leaves both fields null, so test cannot be used on an instance built this way.
	 */
	public CCSOAuth2()
	{
		
	}
	
	public CCSOAuth2(CloudConnection ccsAdapterConnection, String appDefinitionId)
	{
		this.ccsAdapterConnection = ccsAdapterConnection;
		this.appDefinitionId = appDefinitionId;		
	}
	
	/*
	 * Test Connection call for OAuth Cloud ResourceProviders.
	 */
	@Override
	public PingStatus test() throws ConnectivityServiceException
	{
		//save appDefinition id on the connection properties.
		this.ccsAdapterConnection.getConnectionProperties().put("appDefinitionId", this.appDefinitionId);
		serviceLogger.log(Level.FINE, "CCS App Definition Id - "+this.appDefinitionId);
		
		// May be null; it is passed unchanged to the service test call.
		String accountId = this.ccsAdapterConnection.getConnectionProperties().getProperty("account-id");
		// The URL is only logged and appended to error text; the check itself goes through
		// CCSOCDLUtils.test.
		String targetTestURL = getTestURL(this.appDefinitionId);
		serviceLogger.log(Level.FINE, "Testing to SSI with URL - "+targetTestURL);
		
		CCSError ccsError = CCSOCDLUtils.test(this.appDefinitionId, accountId);
		PingStatus status;
		
		// A non-null CCSError must carry a detail object, since getError() is dereferenced without
		// a check.
		if(ccsError != null)
		{
			//We have an error while testing the service. Notify user of the appropriate error.
			status = new PingStatus(ccsError.getError().getMessage()+" "+targetTestURL, ccsError.getError().getCode());
		}
		else
		{
			//No error reported, treat the test as successful.
			status = PingStatus.SUCCESS_STATUS;
		}
		
		serviceLogger.log(Level.FINE, "CCS App test success? - "+status.isSuccess());
		return status;
		
	}
	
	//Get the URL to which we send test call.
	private String getTestURL(String appDefinitionId)
			throws ConnectivityServiceException
	{
		// For example, endpoint E and definition id "abc" give E/abc/test.
		return (CCSUtils.getCCSApiEndpointURL() + "/"
				+ appDefinitionId + "/test");
	}
	
	
	public String createOrUpdateAppInstance(String appDefinitionId, String appInstanceCode, Properties credentials, Properties connProps)
			throws ConnectivityServiceException
	{
		
		ConnectorResponse appInstance;
		// Null or the placeholder "dummy" means no instance exists yet.
		String instanceId = connProps.getProperty("appInstanceId");
		
		// The OAuth client id and secret come from credentials under these exact keys and go into
		// both the create and the update request.
		String clientId = credentials.getProperty("oauth.client.id");
		String clientSecret = credentials.getProperty("oauth.client.secret");
		CreateConnectorRequest instanceRequest = new CreateConnectorRequest();
		instanceRequest.setAppDefinitionId(appDefinitionId);
		instanceRequest.setClientId(clientId);
		instanceRequest.setClientSecret(clientSecret);
		// The instance title is the caller's appInstanceCode.
		instanceRequest.setTitle(appInstanceCode);
		
		/*Check if the appInstanceId exists on the connection properties.
		 * 
		 * If it exists, update the current instance; otherwise create a new instance.
		 * 
		 * In either case, take the instance Id returned by the service.  
		 */	
		
		if(instanceId != null && !instanceId.equals("dummy"))
		{
			//Update the instance.
			serviceLogger.log(Level.FINER, "Updating ssi instance for oauth2");
			appInstance = CCSConnectorUtils.updateAppInstance(instanceId, instanceRequest);
			// The id is taken from the service response rather than kept from connProps.
			instanceId = appInstance.getId();
		}
		else
		{
			serviceLogger.log(Level.FINER, "Updating ssi instance");
			//create a new instance.
			appInstance = CCSConnectorUtils.createAppInstance(instanceRequest);
			instanceId = appInstance.getId();
		}
		
		// Covers both branches: a response without an id fails here, before connProps is
		// overwritten.
		if (instanceId == null)
			throw new ConnectivityServiceException(
					"Error: Couldn't get hold of application instance for app definition id "
							+ appDefinitionId);
		
		//Set the latest instance id to the connection properties.
		connProps.setProperty("appInstanceId", instanceId);
		serviceLogger.log(Level.FINER, "Successfully get AppInstance from SSI, with Id - "+instanceId);
		return instanceId;
	}
	
	public String getAppInstance(String appDefinitionId, String appInstanceCode, Properties credentials, Properties connProps)
			throws ConnectivityServiceException
	{
		String appInstanceId = null;
		// The lookup uses the definition id and its catalog name, not any id already stored in
		// connProps.
		String catalog = CCSUtils.getAdapterCatalogName(appDefinitionId);
		ConnectorResponse appInstance = CCSConnectorUtils.getAppInstance(
				appDefinitionId, catalog);
		if (appInstance != null)
			appInstanceId = appInstance.getId();
		// Both a null response and a response without an id end in this exception.
		if (appInstanceId == null)
			throw new ConnectivityServiceException(
					"Error: Couldn't get application instance for app definition id "
							+ appDefinitionId);
		
		//Set the latest instance id to the connection properties.
		
		connProps.setProperty("appInstanceId", appInstanceId);
		serviceLogger.log(Level.FINER, "Get appInstance from SSI returned with instanceId - "+appInstanceId);
		return appInstanceId;
	}
	
	public AccountResponse getAccount(String appInstanceCode,
			Properties credentials, Properties connProps)
			throws ConnectivityServiceException
	{
		AccountResponse accountResponse;
		// Set by createOrUpdateAppInstance or getAppInstance. If the key is absent, the request's
		// null field is dropped from the JSON.
		String appInstanceId = connProps.getProperty("appInstanceId");
		// Read with get and a cast, so a non-String value under this key throws
		// ClassCastException.
		String accountId = (String) credentials
				.get("account-id");

		CreateAccountRequest createAccountRequest = new CreateAccountRequest();
		createAccountRequest.setName(appInstanceCode);
		createAccountRequest.setAppInstanceId(appInstanceId);

		
		// Null or "dummy" means create; any other value is treated as an existing account to
		// update.
		if(accountId == null || accountId.equals("dummy"))
		{
			accountResponse = CCSAccountUtils.createAccount(createAccountRequest);
		}
		else
		{
			accountResponse = CCSAccountUtils.updateAccount(createAccountRequest, accountId);			
		}
		
		// A null response leaves accountId at its incoming value. So with no response, only a null
		// incoming id reaches the exception, while "dummy" or a real id passes through and is
		// stored.
		if(accountResponse != null)
				accountId = accountResponse.getAccountId();
		
		if (accountId == null)
			throw new ConnectivityServiceException(
					"Error: NULL account id. Account instance returned from CCS, for the application definition id "
							+ connProps
									.getProperty("appDefinitionId")
							+ " is null. Try testing the connection again.");
		
		serviceLogger.log(Level.FINER, "Successfully created CCS Account, with Id - "+accountId);
		
		// Stores the id so a later call with the same credentials takes the update branch.
		credentials.setProperty(
				"account-id", accountId);
		return accountResponse;
	}

}

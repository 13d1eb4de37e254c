/*
 * Sends a TokenRequest over HTTP using the adapter REST client. invoke copies the optional
 * Properties into a new map and creates a new client for each call. getResponse then builds the
 * request from the token request's URL, headers, query parameters and media type, and chooses the
 * entity. Only POST and GET are sent; for any other method the response is null.
 */
package oracle.cloud.security.oauth.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.core.MultivaluedMap;

import oracle.cloud.adapter.rest.client.AdapterRestHttpClient;
import oracle.cloud.adapter.rest.client.AdapterRestHttpClientFactory;
import oracle.cloud.adapter.rest.client.AdapterRestHttpRequest;
import oracle.cloud.adapter.rest.client.AdapterRestHttpResponse;

/**
 * 
 * Puts up the ReST{@link TokenRequest} information as it is in http request
 *
 */
public class OAuthHttpClient {
	private static final String CONTENT_TYPE = "Content-Type";

	public AdapterRestHttpResponse invoke(String resourceUri,TokenRequest tokenRequest) throws Exception {
		
		return invoke(resourceUri,tokenRequest,null);
	}

	public AdapterRestHttpResponse invoke(String resourceUri,TokenRequest tokenRequest,Properties props) 
																						  throws Exception{
		Map<String, Object> properties = null;
		if(props != null){
		// Properties is a Map<Object,Object>, so the raw cast copies every entry as is. Values
		// held only in the Properties defaults are not copied, since the HashMap copy reads
		// entrySet.
		properties = new HashMap<String, Object>((Map) props);
		}else{
			properties = new HashMap<String, Object>();
		}
		AdapterRestHttpClient client = 
								new AdapterRestHttpClientFactory().getAdapterRestHttpClient(properties, null);
		return getResponse(resourceUri, tokenRequest, client);
	}
	
	private AdapterRestHttpResponse getResponse(String resourceUri, TokenRequest tokenRequest,
			AdapterRestHttpClient client) throws Exception {
		AdapterRestHttpRequest.Builder requestBuilder = getRequestBuilder(resourceUri,tokenRequest);
		Object requestEntity = getRequestEntity(tokenRequest);
		AdapterRestHttpResponse response = null;
		switch (tokenRequest.getMethod()) {
		case POST:
			// The entity comes from getRequestEntity, so a POST sends either the query parameter
			// map or the data string.
			response = client.execute(requestBuilder.post(requestEntity).build());
			break;
		case GET:
			response = client.execute(requestBuilder.get().build());
			break;
		default:
			break;
		}
		return response;
	}
	private AdapterRestHttpRequest.Builder getRequestBuilder(String resourceUri,
			TokenRequest tokenRequest) {
		AdapterRestHttpRequest.Builder requestBuilder 
									= new AdapterRestHttpRequest.Builder().url(resourceUri);
		Map<String, String> headersMap = tokenRequest.getHeaders();
		if(headersMap != null && !headersMap.isEmpty()){
			for(String key : headersMap.keySet()){
				requestBuilder.header(key, headersMap.get(key));
			}
		}
		 MultivaluedMap<String, String> queryParamsMap = tokenRequest.getHttpQueryParams();
		if(queryParamsMap != null && !queryParamsMap.isEmpty()){
			for(String key : queryParamsMap.keySet()){
				// Each key is passed with its whole list of values from the MultivaluedMap.
				requestBuilder.queryParam(key, queryParamsMap.get(key));
			}
		}
		if(tokenRequest.getMediaType() != null){
			// Content-Type is added after the headers from the map, using the media type's
			// toString.
			requestBuilder.header(CONTENT_TYPE, tokenRequest.getMediaType().toString());
		}
		return requestBuilder;
	}
	
	private Object getRequestEntity(TokenRequest tokenRequest) throws Exception {
										
		 MultivaluedMap<String, String> httpQueryParams = tokenRequest.getHttpQueryParams();
		// When the query parameters contain client_id, the parameter map itself is posted as the
		// entity and getData is not used. Otherwise the data string is sent, which is the body
		// getData builds for the basic flows.
		if (httpQueryParams != null && httpQueryParams.containsKey("client_id")) {
				return tokenRequest.getHttpQueryParams();
			}
		return tokenRequest.getData();
	}
	
}

/*
 * Finds an AuthTemplate in the security policy infos of an application type read from the
 * connectivity service; save does nothing. lookup takes the first policy info whose policy equals
 * the named SecurityPolicy, Base64-decodes its template and unmarshals that JSON text. It returns
 * null when no policy info matches.
 */
package oracle.cloud.security.oauth.client.template;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import oracle.cloud.connectivity.ApplicationType;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.SecurityPolicy;
import oracle.cloud.connectivity.SecurityPolicyInfo;
import oracle.cloud.connectivity.persistence.PersistenceException;
import oracle.cloud.connectivity.services.ConnectivityServiceException;
import oracle.cloud.connectivity.services.ConnectivityServiceFactory;
import oracle.cloud.security.oauth.client.template.binding.AuthTemplate;
import oracle.cloud.security.oauth.client.util.OAuthUtil;

public class AdapterPluginConfigTemplateRepo implements OAuthTemplatesRepo {

	@Override
	public void save(AuthTemplate template) throws Exception {
	}

	@Override
	public AuthTemplate lookup(String applicationName, String policyName) throws Exception {
		List<SecurityPolicyInfo> spInfos = applicationType(applicationName).getSecurityPolicyInfos();
        for (SecurityPolicyInfo spInfo : spInfos) {
        	 // SecurityPolicy.valueOf throws IllegalArgumentException when policyName is not
        	 // exactly a constant name; it runs only when there is at least one policy info to
        	 // compare.
        	 if( spInfo.getPolicy().equals(SecurityPolicy.valueOf(policyName)))  {
        		 Unmarshaller um = JAXBContext.newInstance(AuthTemplate.class).createUnmarshaller();
        		 // This is an EclipseLink MOXy property, so JSON input is read only when that
        		 // provider backs the JAXB context.
        		 um.setProperty("eclipselink.media-type", "application/json");
        		 return (AuthTemplate) um.unmarshal(new ByteArrayInputStream(
						OAuthUtil.decodeBase64Binary(spInfo.getTemplate(), null).getBytes()));
        	 }
        } 
        return null;
	}

	private ApplicationType applicationType(String applicationName)
			throws PersistenceException, ConnectivityServiceException {
		// A missing context is created and put in the holder, so later calls that read the same
		// holder reuse it.
		ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext(); 	
		if ( serviceContext == null) {
			serviceContext = new ConnectivityServiceContext();
			ConnectivityServiceContextHolder.setContext(serviceContext);
		}
		ConnectivityServiceFactory serviceFactory = new ConnectivityServiceFactory(serviceContext);
		return serviceFactory.getApplicationTypesService().findApplicationTypeByName(applicationName);
	}
	
	@Override
	public AuthTemplate lookup(String lookupKey) throws Exception {
		// The key is split on every '-': app-POLICY gives app and POLICY, app-x-POLICY gives app
		// and x, and a key with no '-' throws ArrayIndexOutOfBoundsException.
		String[] keys = lookupKey.split("-");
		return lookup(keys[0], keys[1]);
	}
}

/*
 * Reads and writes AuthTemplates as JSON through one lazily created shared instance, naming each
 * template by the Base64 of its id. lookup loads the resource of that name under
 * /META-INF/templates on the classpath, while save writes a file of that name under /tmp. The
 * two-argument lookup builds the id from provider and policy joined by '-'.
 */
package oracle.cloud.security.oauth.client.template;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import oracle.cloud.security.oauth.client.template.binding.AuthTemplate;
import oracle.cloud.security.oauth.client.template.binding.TemplateContextFactory;
import oracle.cloud.security.oauth.client.util.OAuthUtil;

public class LocalTemplatesRepo implements OAuthTemplatesRepo {

	private JAXBContext ctx = null;
	private AuthTemplate template = null;
	private static File baseDir;
	private static LocalTemplatesRepo localRepo;
	private static JAXBContext templateContext = TemplateContextFactory
			.getContext();

	// Neither is thread-safe, so save and lookup use them one call at a time.
	private Marshaller m;
	private Unmarshaller um;

	/**
	 * Synchronized so concurrent first calls create only one instance; if the templates directory
	 * is not on the classpath, getResource returns null and construction fails with a
	 * NullPointerException.
	 */
	public synchronized static LocalTemplatesRepo newInstance()
			throws Exception {
		if (localRepo == null) {
			localRepo = new LocalTemplatesRepo("META-INF/templates");
		}
		return localRepo;
	}

	private LocalTemplatesRepo(String dirPath) throws Exception {
		URL fileUrl = getClass().getClassLoader().getResource(dirPath);
		baseDir = new File(fileUrl.getFile());
		baseDir.mkdirs();
		m = templateContext.createMarshaller();
		um = templateContext.createUnmarshaller();
		um.setProperty("eclipselink.media-type", "application/json");

		m.setProperty("eclipselink.media-type", "application/json");
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
	}

	@Override
	public synchronized void save(AuthTemplate template) throws Exception {
		String lookupKey = template.getId();
		// The id is Base64-encoded to form the file name, so id x is saved as eA==.
		lookupKey = OAuthUtil.encodeBase64Binary(lookupKey,
				StandardCharsets.US_ASCII);
		File file = new File("/tmp/" + lookupKey);
		m.marshal(template, file);
	}

	@Override
	public AuthTemplate lookup(String securityProvider,
			String securityPolicyName) throws Exception {
		String lookupKey = getLookupKey(securityProvider, securityPolicyName);
		return lookup(lookupKey);
	}

	@Override
	public synchronized AuthTemplate lookup(String id) throws Exception {
			String lookupKey = OAuthUtil.encodeBase64Binary(id,
					StandardCharsets.US_ASCII);
			AuthTemplate authTemplate = null;
			// A missing resource gives a null stream, which makes unmarshal throw
			// IllegalArgumentException.
			try (InputStream input = LocalTemplatesRepo.class
					.getResourceAsStream("/META-INF/templates/" + lookupKey)) {
				authTemplate = (AuthTemplate) um.unmarshal(input);
			}
			return authTemplate;
	}

	private String getLookupKey(String securityProvider,
			String securityPolicyName) {
		// Provider prov and policy POL give the id prov-POL.
		return securityProvider + "-" + securityPolicyName;
	}

}

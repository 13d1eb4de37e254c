/*
 * Gathers static helpers for the service layer. These cover JAXB reading and writing of
 * AdapterPluginConfig through one shared JAXBContext built in the static block, stream and
 * temp-folder file handling, key hashing, a dynamic-deployment switch check, and conversion of a
 * JSON app definition into an AdapterPluginConfig. The loaders, the writer and the JSON converter
 * all work on the same AdapterPluginConfig type. The JSON path parses an Item, fetches its
 * application instance, then maps the instance's auth type to security policies and connection
 * properties before adding icons.
 */
package oracle.cloud.connectivity.services;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connectivity.AppIcon;
import oracle.cloud.connectivity.AppIconSet;
import oracle.cloud.connectivity.AppIconType;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.IntegrationRole;
import oracle.cloud.connectivity.SecurityPolicy;
import oracle.cloud.connectivity.ccs.json.connector.ConnectorResponse;
import oracle.cloud.connectivity.ccs.ocdl.Icons;
import oracle.cloud.connectivity.ccs.ocdl.Item;
import oracle.cloud.connectivity.ccs.util.CCSAccountUtils;
import oracle.cloud.connectivity.ccs.util.CCSConnectorUtils;
import oracle.tip.tools.ide.adapters.cloud.api.connection.PropertyDefinition;
import oracle.tip.tools.ide.adapters.cloud.api.connection.PropertyGroup;
import oracle.tip.tools.ide.adapters.cloud.api.connection.PropertyType;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginConfig;

import org.apache.commons.lang.StringUtils;

/**
 *  Repository to store utility methods for internal use of service layer
 */
public class ServiceUtils {
    /**
     * Shared by loadConfig and writeConfig; the context itself can be reused across calls, while
     * each call creates its own Unmarshaller or Marshaller from it.
     */
    private static JAXBContext context;
    private static final Logger logger =  Logger.getLogger("oracle.soa.adapter.cloud");
    /**
     * These three class and bundle names are set on every config built by
     * getAdapterPluginConfigFromJson, whatever the auth type.
     */
    private final static String CCS_ADAPTER_FACTORY = "oracle.cloud.connector.designtime.CCSAdapterFactory";
    private final static String CCS_ADAPTER_WEB_UI_PROVIDER_CLASS = "oracle.cloud.connector.ui.CCSAdapterUIProvider";
    public static final String CCS_ADAPTER_CLOUD_CONNECTOR_BUNDLE = "oracle.cloud.connector.CCSAdapterBundle";

    static {
        try {
            // Built once at class load for the AdapterPluginConfig root type; on failure the stack
            // trace is printed and class loading continues.
            context = JAXBContext.newInstance(AdapterPluginConfig.class);
        } catch (JAXBException e) {
            e.printStackTrace();
        }
    }

    public static byte[] readAllBytes(InputStream is) throws IOException {
        // Delegates with a 1024-byte read buffer.
        return readAllBytes(is, 1024);
    }

    /**
     * reads all bytes from stream
     *
     * @param is      an inputstream from which bytes must read
     * @param readSize the size of delta that must be read
     */
    public static byte[] readAllBytes(InputStream is, int readSize) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] content = new byte[readSize];

        int read = -1;
        // Reads until read returns -1, and each pass appends only the count actually read, so a
        // short read of 300 into the 1024-byte buffer appends just 300 bytes; the stream is left
        // open for the caller.
        while ((read = is.read(content, 0, content.length)) != -1) {
            bos.write(content, 0, read);
        }
        bos.flush();
        return bos.toByteArray();
    }

    /**
     * loads the config for the proided url
     *
     * @param u a resource url from which configuration must be loaded
     */
    public static AdapterPluginConfig loadConfig(URL u) throws JAXBException {
        // Unmarshals straight from the URL, leaving the JAXB provider to open and read it.
        Unmarshaller unmarshaller = context.createUnmarshaller();
        return (AdapterPluginConfig) unmarshaller.unmarshal(u);
    }

    /**
     * loads the config for the provided stream
     *
     * @param is a source stream from which configuration must be loaded
     */
    public static AdapterPluginConfig loadConfig(InputStream is) throws JAXBException {
        Unmarshaller unmarshaller = context.createUnmarshaller();
        XMLInputFactory xif = XMLInputFactory.newFactory();
        // DTD support and external entities are switched off on the StAX factory, so the reader
        // does not process a DTD or resolve outside entities before JAXB sees the XML.
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader xmlStreamReader = null;
        try {
            xmlStreamReader = xif.createXMLStreamReader(is);
        } catch (XMLStreamException xs) {
            // Wraps the reader-setup failure so callers handle one JAXBException type for every
            // loading error.
            throw new JAXBException("Error while loading config", xs);
        }
        return (AdapterPluginConfig) unmarshaller.unmarshal(xmlStreamReader);
    }

    /**
     * hash the presented key
     *
     * @param key key to be hashed by this method
     * @return returns hased value
     */
    public static String hashKey(String key) throws ConnectivityServiceException {
        try {
            // Any failure from CommonUtils.hashKey, checked or runtime, is rewrapped with its
            // message and cause.
            return CommonUtils.hashKey(key);
        } catch (Exception e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        }
    }

    /**
     * remove files in the folder and in the folder as well
     *
     * @param folder the resource folder
     */
    public static void removeFolder(File folder) {
        // Deletes depth first: subfolders are emptied recursively before f.delete, because
        // File.delete removes a directory only when it is empty; delete results are ignored, and a
        // missing path or plain file is left untouched.
        if (folder.exists() && folder.isDirectory()) {
            File[] files = folder.listFiles();
            for (File f : files) {
                if (f.isDirectory()) {
                    removeFolder(f);
                }
                f.delete();
            }
            folder.delete();
        }
    }

    /**
     * create a new tmp folder and return a file of the given name inside it
     */
    public static File createTmpFile(String fileName) {
        // A fresh UUID-named folder under java.io.tmpdir keeps calls with the same fileName apart;
        // only the folder is created, and the returned File inside it does not exist yet.
        File tmpFile = new File(System.getProperty("java.io.tmpdir") + "/" + java.util.UUID.randomUUID().toString());
        tmpFile.mkdirs();
        return new File(tmpFile, fileName);
    }

    public static boolean deploymentEnabled(ConnectivityServiceContext serviceContext) {
        String enableDynamicDeployment = System.getProperty(AdapterDeploymentService.ENABLE_DYNAMIC_DEPLOYMENT);
        // The system property is checked first, and only a set value that parses to false disables
        // deployment; Boolean.parseBoolean treats anything but a case-insensitive "true", such as
        // "yes", as false. An unset property falls through to the context check.
        if (enableDynamicDeployment != null && !Boolean.parseBoolean(enableDynamicDeployment)) {
            logger.info("Dynamic deployment disabled.");
            return false;
        }

        // The context object must be a Boolean or the cast throws; null means not set and leaves
        // deployment enabled.
        Boolean dynamicDeployment = (Boolean)serviceContext.getContextObject(
                AdapterDeploymentService.ENABLE_DYNAMIC_DEPLOYMENT);
        if (dynamicDeployment != null && !dynamicDeployment) {
            logger.info("Dynamic deployment disabled.");
            return false;
        }

        // Enabled when neither the property nor the context says false.
        return true;
    }

    public static void writeConfig(AdapterPluginConfig adapterPluginConfig, OutputStream os) throws JAXBException {
        Marshaller jaxbMarshaller = context.createMarshaller();
        // Formatted output indents the XML; the config is then marshalled twice, first to the
        // given stream and then to standard output.
        jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        jaxbMarshaller.marshal(adapterPluginConfig, os);
        jaxbMarshaller.marshal(adapterPluginConfig, System.out);
    }

    /**
     * The Item's id becomes the adapter name, the icon descriptions and the default of both hidden
     * id properties; its id and catalog are used to fetch the application instance, whose auth
     * type selects the policies.
     */
    public static AdapterPluginConfig getAdapterPluginConfigFromJson(byte[] deploymentData) throws ConnectivityServiceException {
        try {
            ObjectMapper mapper = new ObjectMapper();
            Item ocdl = mapper.readValue(deploymentData, oracle.cloud.connectivity.ccs.ocdl.Item.class);
            String ocdlId = ocdl.getId();

            String catalog = ocdl.getCatalog();


            // A null instance stops the conversion with an exception before any config is built.
            ConnectorResponse appInstanceInfo = CCSConnectorUtils.getAppInstance(ocdlId, catalog);
            if(appInstanceInfo == null) {
                throw new ConnectivityServiceException("Error: Couldn't get hold of application instance for app definition id " + ocdlId);
            }
            // The full instance JSON is logged only at FINEST.
            logger.log(Level.FINEST, "Application Instance JSON ... \n" + mapper.writeValueAsString(appInstanceInfo));

            AdapterPluginConfig ccsConnector = new AdapterPluginConfig();
            ccsConnector.setAdapterName(ocdl.getId());
            ccsConnector.setDisplayName(appInstanceInfo.getTitle());
            ccsConnector.setDescription(ocdl.getDescription());
            ccsConnector.setCatalog(catalog);
            // This second setDisplayName replaces the instance title set above, so the item title
            // is the value kept.
            ccsConnector.setDisplayName(ocdl.getTitle());
            // Only the major part of the version is kept, e.g. major 2 gives plugin version "2";
            // the version and its major must be non-null here.
            ccsConnector.setPluginVersion(ocdl.getVersion().getMajor().toString());
            ccsConnector.setAdapterFactoryClassName(CCS_ADAPTER_FACTORY);
            ccsConnector.setWebUIProviderClass(CCS_ADAPTER_WEB_UI_PROVIDER_CLASS);
            ccsConnector.setResourceBundle(CCS_ADAPTER_CLOUD_CONNECTOR_BUNDLE);

            List<PropertyDefinition> propertyDefinitions = new ArrayList<PropertyDefinition>();

            // Three hidden, persistent, optional target-scope connection properties are added for
            // every accepted auth type: a connection-type flag defaulting to "true", then
            // appInstanceId and appDefinitionId, both defaulting to the item id.
            PropertyDefinition def = new PropertyDefinition();
            def.setPropertyName("cccConnectionType");
            def.setHidden(Boolean.TRUE);
            def.setPropertyType(PropertyType.STRING);
            def.setPropertyGroup(PropertyGroup.CONNECTION_PROPS);
            def.setPersistent(Boolean.TRUE);
            def.setPropertyScope(IntegrationRole.TARGET);
            def.setRequired(Boolean.FALSE);
            def.setDefaultValue("true");
            propertyDefinitions.add(def);

            PropertyDefinition def1 = new PropertyDefinition();
            def1.setPropertyName("appInstanceId");
            def1.setHidden(Boolean.TRUE);
            def1.setPropertyType(PropertyType.STRING);
            def1.setPropertyGroup(PropertyGroup.CONNECTION_PROPS);
            def1.setPersistent(Boolean.TRUE);
            def1.setPropertyScope(IntegrationRole.TARGET);
            def1.setRequired(Boolean.FALSE);
            def1.setDefaultValue(ocdl.getId());
            propertyDefinitions.add(def1);

            PropertyDefinition def2 = new PropertyDefinition();
            def2.setPropertyName("appDefinitionId");
            def2.setHidden(Boolean.TRUE);
            def2.setPropertyType(PropertyType.STRING);
            def2.setPropertyGroup(PropertyGroup.CONNECTION_PROPS);
            def2.setPersistent(Boolean.TRUE);
            def2.setPropertyScope(IntegrationRole.TARGET);
            def2.setRequired(Boolean.FALSE);
            def2.setDefaultValue(ocdl.getId());
            propertyDefinitions.add(def2);

            // Auth type matching ignores case, so "Basic" or "OAUTH2" are accepted; a null or
            // unrecognised type is logged and thrown, so no config is returned for it.
            if (appInstanceInfo.getAuthType() == null) {

                logger.log(Level.SEVERE, "Error during registering the app, " + ocdl.getTitle() + ". No Auth Type Definition found under Application Instance Def ... Not a valid CCS app type for OIC. Please contact the Administrator");
                throw new ConnectivityServiceException("Error during registering the app, " + ocdl.getTitle() + ". No Auth Type Definition found under Application Instance Def ... Not a valid CCS app type for OIC. Please contact the Administrator");

            } else if (appInstanceInfo.getAuthType().equalsIgnoreCase("basic")) {

                // Basic and apikey differ only in the policy; both add a required baseURL property
                // of URL type, which the oauth2 branch does not add.
                List<Object> supportedPolicies = new ArrayList<Object>();
                supportedPolicies.add(SecurityPolicy.CCS_BASIC_AUTH);
                ccsConnector.setSupportedSecurityPolicy(supportedPolicies);

                PropertyDefinition def4 = new PropertyDefinition();
                def4.setPropertyName("baseURL");
                def4.setDisplayName("Base URL");
                def4.setPropertyType(PropertyType.URL);
                def4.setPropertyGroup(PropertyGroup.CONNECTION_PROPS);
                def4.setPersistent(Boolean.TRUE);
                def4.setPropertyScope(IntegrationRole.TARGET);
                def4.setRequired(Boolean.TRUE);
                propertyDefinitions.add(def4);
            } else if (appInstanceInfo.getAuthType().equalsIgnoreCase("apikey")) {

                List<Object> supportedPolicies = new ArrayList<Object>();
                supportedPolicies.add(SecurityPolicy.CCS_API_KEY);
                ccsConnector.setSupportedSecurityPolicy(supportedPolicies);


                PropertyDefinition def4 = new PropertyDefinition();
                def4.setPropertyName("baseURL");
                def4.setDisplayName("Base URL");
                def4.setPropertyType(PropertyType.URL);
                def4.setPropertyGroup(PropertyGroup.CONNECTION_PROPS);
                def4.setPersistent(Boolean.TRUE);
                def4.setPropertyScope(IntegrationRole.TARGET);
                def4.setRequired(Boolean.TRUE);
                propertyDefinitions.add(def4);

            } else if (appInstanceInfo.getAuthType().equalsIgnoreCase("oauth2")) {
                List<Object> supportedPolicies = new ArrayList<Object>();
                // The password flow is looked up by instance id. In that flow the public catalog
                // gets the preconfigured resource-owner policy before the plain one, so catalog
                // "public" yields two policies and any other catalog one. Other flows get the
                // preconfigured client id/secret policy, then plain OAuth2.
                boolean isPasswordFlow = CCSAccountUtils.isOAuth2Password(appInstanceInfo.getId());
                if (isPasswordFlow) {
                    //the preconfigured policy is offered only for the public catalog
                    if ("public".equals(catalog)){
                        supportedPolicies.add(SecurityPolicy.OAUTH2_CCS_ROP_PRECONFIGURED);
                    }
                    supportedPolicies.add(SecurityPolicy.OAUTH2_CCS_ROP);
                    logger.log(Level.SEVERE, "appInstance " + appInstanceInfo.getName() + " added to oauth2_password");
                } else {
                    supportedPolicies.add(SecurityPolicy.OAUTH2_PRECONFIGURED_CLINET_ID_SECRET);
                    supportedPolicies.add(SecurityPolicy.OAUTH2);
                }
                ccsConnector.setSupportedSecurityPolicy(supportedPolicies);
                // The three-legged support string joins the two policy IDs with a comma and is set
                // in both the password and non-password cases.
                ccsConnector.setOAuth3LeggedSupport(SecurityPolicy.OAUTH2_PRECONFIGURED_CLINET_ID_SECRET.getID() + "," + SecurityPolicy.OAUTH2.getID());
            } else {

                logger.log(Level.SEVERE, "Error during registering the app, " + ocdl.getTitle() + ". Auth Type Definition, '" + appInstanceInfo.getAuthType() + "' found under Application Instance Def, " + appInstanceInfo.getAuthType() + " is not supported. Not a valid CCS app type for OIC. Please contact the Administrator");
                throw new ConnectivityServiceException("Error during registering the app, " + ocdl.getTitle() + ". Auth Type Definition, '" + appInstanceInfo.getAuthType() + "' found under Application Instance Def, " + appInstanceInfo.getAuthType() + " is not supported. Not a valid CCS app type for OIC. Please contact the Administrator");

            }



            // Set after the auth branch so that auth-specific entries such as baseURL are part of
            // the list.
            ccsConnector.setPropertyDefinitions(propertyDefinitions);

            // Icons may be absent: each size falls back to a bundled generic PNG when icons is
            // null or that size's URL is blank.
            Icons icon = ocdl.getIcons();
            AppIconSet iconSet = new AppIconSet();
            ccsConnector.setIconSet(iconSet);

            AppIcon small = new AppIcon();
            small.setDescription(ocdl.getId());
            small.setIconURL(icon != null && !StringUtils.isBlank(icon.getX32())? icon.getX32(): "/images/default/GenericCloud_32.png");
            small.setIconType(AppIconType.PNG);
            // One AppIcon object fills the normal, muted gray and muted white slots of its size,
            // so a later change to it shows in all three.
            iconSet.setSmall(small);
            iconSet.setSmallMutedGray(small);
            iconSet.setSmallMutedWhite(small);

            AppIcon medium = new AppIcon();
            medium.setDescription(ocdl.getId());
            medium.setIconURL(icon != null && !StringUtils.isBlank(icon.getX46()) ? icon.getX46() : "/images/default/GenericCloud_46.png");
            medium.setIconType(AppIconType.PNG);
            iconSet.setMedium(medium);
            iconSet.setMediumMutedGray(medium);
            iconSet.setMediumMutedWhite(medium);

            AppIcon large = new AppIcon();
            large.setDescription(ocdl.getId());
            large.setIconURL(icon != null && !StringUtils.isBlank(icon.getX92()) ? icon.getX92() : "/images/default/GenericCloud_92.png");
            large.setIconType(AppIconType.PNG);
            iconSet.setLarge(large);
            iconSet.setLargeMutedGray(large);
            iconSet.setLargeMutedWhite(large);

            return ccsConnector;
        } catch (JsonParseException e) {
            throw new ConnectivityServiceException(e);
        } catch (JsonMappingException e) {
            throw new ConnectivityServiceException(e);
        } catch (IOException e) {
            throw new ConnectivityServiceException(e);
        }

    }
}

package oracle.cloud.connectivity.services.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.cloud.connectivity.ApplicationType;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.persistence.PersistenceException;
import oracle.cloud.connectivity.services.ConnectivityServiceException;
import oracle.cloud.connectivity.services.ConnectivityServiceFactory;
import oracle.cloud.connectivity.services.ServiceUtils;
import oracle.j2ee.ws.wsdl.extensions.oracle.schema.SchemaCollection;
import oracle.j2ee.ws.wsdl.extensions.oracle.schema.SchemaSchemaElement;
import oracle.tip.tools.adapters.cloud.api.ByteArrayResourceCreationStrategy;
import oracle.tip.tools.adapters.cloud.api.CloudAdapterArtifact;
import oracle.tip.tools.adapters.cloud.api.CloudAdapterArtifacts;
import oracle.tip.tools.ide.adapters.cloud.api.metadata.MetadataParserRegistry;
import oracle.tip.tools.ide.adapters.cloud.api.metadata.OperationMapping;
import oracle.tip.tools.ide.adapters.cloud.api.model.CloudApplicationModel;
import oracle.tip.tools.ide.adapters.cloud.api.model.CloudDataObjectNode;
import oracle.tip.tools.ide.adapters.cloud.api.model.TransformationModel;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapterException;
import oracle.tip.tools.ide.adapters.cloud.impl.metadata.CloudApplicationModelImpl;
import oracle.tip.tools.ide.adapters.cloud.impl.metadata.model.TransformationModelBuilder;
import oracle.tip.tools.ide.adapters.cloud.impl.metadata.wsdl.WSDLMetadataParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers of the WSDL regeneration. An artifact's key is its prefix (e.g. "REQUEST"), "_" and its
 * type ("WSDL", "JCA" or "MISC"); its internal reference name is its file name.
 */
public class ArtifactsRegenerationUtil {

  private static final String REQUEST = "REQUEST";

  private static final String SCHEMA_FILE_SUFFIX = ".xsd";

  private ArtifactsRegenerationUtil() {
  }

  /**
   * Adds the file, or the schema (.xsd) files of the folder other than excludeName, to the list.
   */
  public static void addToArtifactList(List<CloudAdapterArtifact> artifactList, String keyPrefix, String type,
                                       File file, String excludeName) throws IOException {
    if (file.isDirectory()) {
      File[] files = file.listFiles();
      Arrays.sort(files);
      for (File f : files) {
        if (f.isFile() && !f.getName().equals(excludeName) && f.getName().endsWith(SCHEMA_FILE_SUFFIX)) {
          addToArtifactList(artifactList, keyPrefix, type, f, null);
        }
      }
    } else {
      addToArtifactList(artifactList, keyPrefix, type, file.getName(), Files.readAllBytes(file.toPath()),
                        file.toURI().toURL());
    }
  }

  public static void addToArtifactList(List<CloudAdapterArtifact> artifactList, String keyPrefix, String type,
                                       String fileName, byte[] bytes, URL url) {
    artifactList.add(new CloudAdapterArtifact(keyPrefix + "_" + type, fileName, bytes, url));
  }

  /**
   * Replaces the artifact of the key whose file name is the schema location, or adds one.
   */
  public static void replaceArtifactList(List<CloudAdapterArtifact> artifactList, String keyPrefix, String type,
                                         String schemaLocation, byte[] bytes, URL url) {
    CloudAdapterArtifact artifact = new CloudAdapterArtifact(keyPrefix + "_" + type, schemaLocation, bytes, url);
    for (int i = 0; i < artifactList.size(); i++) {
      CloudAdapterArtifact old = artifactList.get(i);
      if (artifact.getKeyName().equals(old.getKeyName()) && schemaLocation.equals(old.getInternalRefName())) {
        artifactList.set(i, artifact);
        return;
      }
    }
    artifactList.add(artifact);
  }

  /**
   * @return the application type of the name
   * @throws ConnectivityServiceException if there is none or it cannot be read
   */
  public static ApplicationType getApplicationType(ConnectivityServiceContext serviceContext,
                                                   String applicationTypeRef) throws ConnectivityServiceException {
    try {
      ApplicationType type =
        new ConnectivityServiceFactory(serviceContext).getApplicationTypesService().findApplicationTypeByName(applicationTypeRef);
      if (type == null) {
        throw new ConnectivityServiceException("No application type " + applicationTypeRef + " found");
      }
      return type;
    } catch (PersistenceException e) {
      throw new ConnectivityServiceException(e.getMessage(), e);
    }
  }

  /**
   * @return the caller's artifacts of the type, an empty list when there are none
   */
  public static List<CloudAdapterArtifact> getRequestResourceArtifactList(String type,
                                                                          CloudAdapterArtifacts artifacts) {
    List<CloudAdapterArtifact> list = artifacts.getRequestArtifacts().get(type);
    return list != null ? list : new ArrayList<CloudAdapterArtifact>();
  }

  public static CloudAdapterArtifact getRequestResourceArtifact(String keyPrefix, String type,
                                                                List<CloudAdapterArtifact> artifactList) {
    String key = keyPrefix + "_" + type;
    for (CloudAdapterArtifact artifact : artifactList) {
      if (key.equals(artifact.getKeyName())) {
        return artifact;
      }
    }
    return null;
  }

  public static CloudAdapterArtifact getRequestResourceArtifact(String keyPrefix, String type,
                                                                CloudAdapterArtifacts artifacts) {
    return getRequestResourceArtifact(keyPrefix, type, getRequestResourceArtifactList(type, artifacts));
  }

  /**
   * The reference binding name of a WSDL of the flow: the reference name for the request WSDL,
   * otherwise the reference name, "_" and the prefix.
   */
  public static String getFormattedInternalRefName(AdapterPluginContext pluginContext, String referenceName,
                                                   String keyPrefix) {
    return REQUEST.equals(keyPrefix) ? referenceName : referenceName + "_" + keyPrefix;
  }

  /**
   * Rebuilds the transformation model of the prefix from its WSDL and JCA artifacts.
   *
   * @return the model builder and its model, empty when the prefix has no WSDL
   */
  public static Map<TransformationModelBuilder, TransformationModel> getTransformationModelBuilder(String keyPrefix,
                                                                                                   AdapterPluginContext pluginContext,
                                                                                                   CloudAdapterArtifacts artifacts) throws CloudApplicationAdapterException,
                                                                                                                                           IOException {
    Map<TransformationModelBuilder, TransformationModel> tmbMap =
      new HashMap<TransformationModelBuilder, TransformationModel>();
    CloudAdapterArtifact wsdl = getRequestResourceArtifact(keyPrefix, "WSDL", artifacts);
    if (wsdl == null) {
      return tmbMap;
    }
    CloudAdapterArtifact jca = getRequestResourceArtifact(keyPrefix, "JCA", artifacts);
    File folder = null;
    if (wsdl.getUrl() == null || (jca != null && jca.getUrl() == null)) {
      folder = writeRequestArtifacts(artifacts);
    }
    URL wsdlUrl = urlOf(wsdl, folder);
    URL jcaUrl = jca != null ? urlOf(jca, folder) : null;
    TransformationModelBuilder modelBuilder = new TransformationModelBuilder(pluginContext);
    tmbMap.put(modelBuilder, modelBuilder.rebuild(pluginContext, wsdlUrl, jcaUrl));
    return tmbMap;
  }

  /**
   * As getTransformationModelBuilder, and also leaves the metadata of the prefix's WSDL in the
   * plug-in context: besides the "wsdlDefinition" the builder leaves, its "schemaCollection" and
   * its "cloudApplicationModel".
   */
  public static Map<TransformationModelBuilder, TransformationModel> getTransformationModelBuilderMetadata(String keyPrefix,
                                                                                                           AdapterPluginContext pluginContext,
                                                                                                           CloudAdapterArtifacts artifacts) throws CloudApplicationAdapterException,
                                                                                                                                                   IOException {
    Map<TransformationModelBuilder, TransformationModel> tmbMap =
      getTransformationModelBuilder(keyPrefix, pluginContext, artifacts);
    if (!tmbMap.isEmpty()) {
      Definition definition = (Definition)pluginContext.getContextObject("wsdlDefinition");
      WSDLMetadataParser parser = (WSDLMetadataParser)MetadataParserRegistry.getParser("application/wsdl+xml");
      CloudApplicationModel cam = new CloudApplicationModelImpl();
      parser.processMetadata(cam, definition);
      pluginContext.setContextObject("schemaCollection", getSchemaCollection(definition));
      pluginContext.setContextObject("cloudApplicationModel", cam);
    }
    return tmbMap;
  }

  /**
   * Puts the operation properties saved with the model into the plug-in context, where the
   * generator reads its options.
   */
  public static void setPersistentGeneratorOptionsToContext(TransformationModel model,
                                                            AdapterPluginContext pluginContext) {
    List<OperationMapping> operationMappings = model.getOperationMappings();
    if (operationMappings == null) {
      return;
    }
    for (OperationMapping operationMapping : operationMappings) {
      Properties operationProperties = operationMapping.getOperationProperties();
      if (operationProperties != null) {
        for (String name : operationProperties.stringPropertyNames()) {
          pluginContext.setContextObject(name, operationProperties.getProperty(name));
        }
      }
    }
  }

  public static ByteArrayResourceCreationStrategy getOutputResourceCreationStrategy(String type) {
    return new ByteArrayResourceCreationStrategy(type);
  }

  /**
   * @return an output for the type, or null when the caller gave no artifact of the type
   */
  public static ByteArrayResourceCreationStrategy getOutputResourceCreationStrategy(String type,
                                                                                    CloudAdapterArtifacts artifacts) {
    if (getRequestResourceArtifactList(type, artifacts).isEmpty()) {
      return null;
    }
    return getOutputResourceCreationStrategy(type);
  }

  /**
   * The output names its next artifacts after the prefix.
   */
  public static void updateKeyName(ByteArrayResourceCreationStrategy rcs, String keyPrefix) {
    rcs.setKeyName(keyPrefix);
  }

  public static boolean hasMiscArtifacts(ByteArrayResourceCreationStrategy rcs) {
    return rcs != null && rcs.getArtifacts() != null && !rcs.getArtifacts().isEmpty();
  }

  /**
   * @return the schemas of the WSDL's types and those they bring in
   */
  public static SchemaCollection getSchemaCollection(Definition definition) {
    return new SchemaCollection(definition);
  }

  /**
   * Adds to the target model the data objects of the source model it does not have.
   */
  public static void combineCloudDataObjects(CloudApplicationModel source, CloudApplicationModel target) {
    if (source == null) {
      return;
    }
    List<QName> targetNames = new ArrayList<QName>();
    for (CloudDataObjectNode node : ((CloudApplicationModelImpl)target).getDataObjects()) {
      targetNames.add(node.getQualifiedName());
    }
    for (CloudDataObjectNode node : ((CloudApplicationModelImpl)source).getDataObjects()) {
      if (!targetNames.contains(node.getQualifiedName())) {
        ((CloudApplicationModelImpl)target).addDataObject(node);
        targetNames.add(node.getQualifiedName());
      }
    }
  }

  /**
   * Finds, for each requested type not loaded yet, the schema of the collection that declares it.
   * The type is added to loadedQNames and its schema to schemaElements, keyed by the schema's
   * document id, or its target namespace when the schema is inline.
   */
  public static void reloadNode(SchemaCollection schemaCollection, CloudApplicationModel cam,
                                List<QName> requestedQNames, List<QName> loadedQNames,
                                Map<String, SchemaSchemaElement> schemaElements) {
    for (QName qname : requestedQNames) {
      if (loadedQNames.contains(qname)) {
        continue;
      }
      Iterator<SchemaSchemaElement> schemaElemItr = schemaCollection.getAllSchemaElements();
      while (schemaElemItr.hasNext()) {
        SchemaSchemaElement schemaElement = schemaElemItr.next();
        Element schema = schemaElementOf(schemaElement.getDoc());
        String targetNamespace = schema.getAttribute("targetNamespace");
        if (qname.getNamespaceURI().equals(targetNamespace) && declares(schema, qname.getLocalPart())) {
          String key = schemaElement.getDocId() != null ? schemaElement.getDocId() : targetNamespace;
          schemaElements.put(key, schemaElement);
          loadedQNames.add(qname);
          break;
        }
      }
    }
  }

  /**
   * @return the XML text of the node, UTF-8
   */
  public static byte[] getBytesFromNode(Node node) throws IOException {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      transformer.transform(new DOMSource(node), new StreamResult(bos));
      return bos.toByteArray();
    } catch (TransformerException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  private static Element schemaElementOf(Node node) {
    return node instanceof Document ? ((Document)node).getDocumentElement() : (Element)node;
  }

  private static boolean declares(Element schema, String name) {
    for (Node child = schema.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element && name.equals(((Element)child).getAttribute("name"))) {
        return true;
      }
    }
    return false;
  }

  private static byte[] bytesOf(CloudAdapterArtifact artifact) throws IOException {
    if (artifact.getBytes() != null) {
      return artifact.getBytes();
    }
    try (InputStream in = artifact.getUrl().openStream()) {
      return in.readAllBytes();
    }
  }

  private static URL urlOf(CloudAdapterArtifact artifact, File folder) throws IOException {
    return artifact.getUrl() != null ? artifact.getUrl() :
           new File(folder, artifact.getInternalRefName()).toURI().toURL();
  }

  /**
   * Writes the caller's artifacts to a folder of their own, so that a WSDL finds the JCA and the
   * schemas next to it by file name.
   */
  private static File writeRequestArtifacts(CloudAdapterArtifacts artifacts) throws IOException {
    File folder = ServiceUtils.createTmpFile("artifacts");
    folder.mkdirs();
    for (List<CloudAdapterArtifact> list : artifacts.getRequestArtifacts().values()) {
      if (list == null) {
        continue;
      }
      for (CloudAdapterArtifact artifact : list) {
        Files.write(new File(folder, artifact.getInternalRefName()).toPath(), bytesOf(artifact));
      }
    }
    return folder;
  }
}

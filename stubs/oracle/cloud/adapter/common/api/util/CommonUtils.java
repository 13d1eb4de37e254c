// Stand-in for outside code that is not available here (adapter runtime), written from the project's callers.
package oracle.cloud.adapter.common.api.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionDeserializer;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.ExtensionSerializer;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import com.ibm.wsdl.util.xml.DOMUtils;

import oracle.cloud.adapter.common.model.RuntimeIntegrationModel;
import oracle.cloud.adapter.common.model.SourceWSDLMetadata;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Environment settings, feature flags and WSDL helpers of the adapter runtime.
 *
 * Settings (system properties):
 * <ul>
 * <li>a feature flag is on when the system property named by the feature id is "true";</li>
 * <li>cloud.adapter.eventResiliency, cloud.adapter.dynamicRegistration, cloud.adapter.onPremise,
 * cloud.adapter.internalCompute: "true" turns them on (default off);</li>
 * <li>cloud.adapter.suiteMode: the platform whose adapters are offered (default none);</li>
 * <li>cloud.adapter.baseURL: the public base URL of this server (default http://localhost:8080);
 * cloud.adapter.secondaryBaseURL: an alternative one (default none);</li>
 * <li>cloud.adapter.tmpDir: the folder of the per-connection work folders (default
 * java.io.tmpdir/cloud-adapter).</li>
 * </ul>
 */
public class CommonUtils {

  private static final String DEFAULT_BASE_URL = "http://localhost:8080";

  private static final ModelExtension MODEL_EXTENSION = new ModelExtension();

  /**
   * True for null, empty or blank.
   */
  public static boolean isNull(String value) {
    return value == null || value.trim().length() == 0;
  }

  public static boolean isFeatureEnabled(String featureId) {
    return featureId != null && Boolean.getBoolean(featureId);
  }

  public static boolean isEventResiliencySupported() {
    return Boolean.getBoolean("cloud.adapter.eventResiliency");
  }

  public static boolean isDynamicAdapterRegistrationEnabled() {
    return Boolean.getBoolean("cloud.adapter.dynamicRegistration");
  }

  public static boolean isICSOnPrem() {
    return Boolean.getBoolean("cloud.adapter.onPremise");
  }

  public static boolean isInternalCompute() {
    return Boolean.getBoolean("cloud.adapter.internalCompute");
  }

  /**
   * This server never runs in Kubernetes.
   */
  public static boolean runningInKubeEnv() {
    return false;
  }

  public static String getSuiteMode() {
    return System.getProperty("cloud.adapter.suiteMode");
  }

  /**
   * The public base URL of this server. Both callers ask for the external one (true); there is
   * only one here.
   */
  public static String getBaseURLs(boolean external) {
    return System.getProperty("cloud.adapter.baseURL", DEFAULT_BASE_URL);
  }

  /**
   * The alternative base URL, or null when none is set.
   */
  public static String getBaseSecondaryURLs(boolean external) {
    return System.getProperty("cloud.adapter.secondaryBaseURL");
  }

  /**
   * The text with the HTML special characters replaced by entities; null stays null.
   */
  public static String getHtmlEncodedString(String text) {
    return StringEscapeUtils.escapeHtml4(text);
  }

  /**
   * SHA-256 of the key's bytes as lower-case hex. The same key always gives the same hash.
   */
  public static String hashKey(String key) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes());
      StringBuilder sb = new StringBuilder(digest.length * 2);
      for (byte b : digest) {
        sb.append(Character.forDigit((b >> 4) & 0x0F, 16));
        sb.append(Character.forDigit(b & 0x0F, 16));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The work folder of a connection (it may not exist yet).
   */
  public static File getICSTmpDir(String instanceCode) {
    String base = System.getProperty("cloud.adapter.tmpDir",
                                     System.getProperty("java.io.tmpdir") + File.separator + "cloud-adapter");
    return new File(base, instanceCode);
  }

  /**
   * Deletes the work folder of a connection with all it holds.
   */
  public static void deleteICSTmpDir(String instanceCode) throws IOException {
    Path dir = getICSTmpDir(instanceCode).toPath();
    if (!Files.exists(dir)) {
      return;
    }
    try (Stream<Path> paths = Files.walk(dir)) {
      Iterator<Path> it = paths.sorted(Comparator.reverseOrder()).iterator();
      while (it.hasNext()) {
        Files.delete(it.next());
      }
    }
  }

  /**
   * Reads a WSDL document. Imported documents are read too when importDocuments is true; they
   * must then be given by absolute URL, as the stream has no location.
   */
  public static Definition parseWSDL(InputStream in, boolean importDocuments) throws WSDLException {
    WSDLFactory factory = WSDLFactory.newInstance();
    WSDLReader reader = factory.newWSDLReader();
    reader.setFeature("javax.wsdl.verbose", false);
    reader.setFeature("javax.wsdl.importDocuments", importDocuments);
    reader.setExtensionRegistry(addModelExtension(factory.newPopulatedExtensionRegistry()));
    return reader.readWSDL(null, new InputSource(in));
  }

  /**
   * Writes a WSDL document, including its runtime integration model.
   */
  public static void serializeWSDL(Definition definition, OutputStream out) throws WSDLException {
    WSDLFactory factory = WSDLFactory.newInstance();
    if (definition.getExtensionRegistry() == null) {
      definition.setExtensionRegistry(factory.newPopulatedExtensionRegistry());
    }
    addModelExtension(definition.getExtensionRegistry());
    factory.newWSDLWriter().writeWSDL(definition, out);
  }

  /**
   * The runtime integration model at the top level of the WSDL, or null when it has none.
   */
  public static RuntimeIntegrationModel getRuntimeIntegrationModel(Definition definition) throws WSDLException {
    List elements = definition.getExtensibilityElements();
    if (elements == null) {
      return null;
    }
    for (Object o : elements) {
      ExtensibilityElement ext = (ExtensibilityElement) o;
      if (!RuntimeIntegrationModel.CLOUD_EXTENSION.equals(ext.getElementType())) {
        continue;
      }
      if (ext instanceof RuntimeIntegrationModel) {
        return (RuntimeIntegrationModel) ext;
      }
      if (ext instanceof UnknownExtensibilityElement) {
        return ModelExtension.fromElement(((UnknownExtensibilityElement) ext).getElement());
      }
    }
    return null;
  }

  /**
   * The endpoint of the named service and port of the WSDL. A null service or port name takes the
   * first one; a name may be a plain local name or "{namespace}name".
   */
  public static SourceWSDLMetadata createEndpointMetadataFromDefinition(Definition definition,
                                                                        String serviceName,
                                                                        String portName) {
    SourceWSDLMetadata metadata = new SourceWSDLMetadata();
    metadata.setTargetNamespace(definition.getTargetNamespace());
    Service service = null;
    for (Object o : definition.getAllServices().values()) {
      Service s = (Service) o;
      if (serviceName == null || s.getQName().getLocalPart().equals(QName.valueOf(serviceName).getLocalPart())) {
        service = s;
        break;
      }
    }
    if (service == null) {
      return metadata;
    }
    metadata.setServiceName(service.getQName().getLocalPart());
    Port port = null;
    for (Object o : service.getPorts().values()) {
      Port p = (Port) o;
      if (portName == null || p.getName().equals(QName.valueOf(portName).getLocalPart())) {
        port = p;
        break;
      }
    }
    if (port == null) {
      return metadata;
    }
    metadata.setPortName(port.getName());
    for (Object o : port.getExtensibilityElements()) {
      if (o instanceof SOAPAddress) {
        metadata.setLocation(((SOAPAddress) o).getLocationURI());
      } else if (o instanceof SOAP12Address) {
        metadata.setLocation(((SOAP12Address) o).getLocationURI());
      } else if (o instanceof HTTPAddress) {
        metadata.setLocation(((HTTPAddress) o).getLocationURI());
      }
    }
    return metadata;
  }

  private static ExtensionRegistry addModelExtension(ExtensionRegistry registry) {
    QName type = RuntimeIntegrationModel.CLOUD_EXTENSION;
    registry.registerSerializer(Definition.class, type, MODEL_EXTENSION);
    registry.registerDeserializer(Definition.class, type, MODEL_EXTENSION);
    registry.mapExtensionTypes(Definition.class, type, RuntimeIntegrationModel.class);
    return registry;
  }

  /**
   * Reads and writes the runtime integration model element:
   * &lt;rim:runtimeIntegrationModel&gt;&lt;rim:sourceWSDLMetadata targetNamespace=".." serviceName=".."
   * portName=".." location=".." signature=".."/&gt;&lt;/rim:runtimeIntegrationModel&gt;
   */
  private static class ModelExtension implements ExtensionSerializer, ExtensionDeserializer {

    private static final String METADATA = "sourceWSDLMetadata";

    static RuntimeIntegrationModel fromElement(Element element) {
      RuntimeIntegrationModel model = new RuntimeIntegrationModel();
      for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n instanceof Element && METADATA.equals(n.getLocalName())) {
          Element el = (Element) n;
          SourceWSDLMetadata metadata = new SourceWSDLMetadata();
          metadata.setTargetNamespace(attribute(el, "targetNamespace"));
          metadata.setServiceName(attribute(el, "serviceName"));
          metadata.setPortName(attribute(el, "portName"));
          metadata.setLocation(attribute(el, "location"));
          metadata.setSignature(attribute(el, "signature"));
          model.setSourceWSDLMetadata(metadata);
        }
      }
      return model;
    }

    private static String attribute(Element el, String name) {
      return el.hasAttribute(name) ? el.getAttribute(name) : null;
    }

    @Override
    public ExtensibilityElement unmarshall(Class parentType, QName elementType, Element el,
                                           Definition def, ExtensionRegistry extReg) {
      return fromElement(el);
    }

    @Override
    public void marshall(Class parentType, QName elementType, ExtensibilityElement extension,
                         PrintWriter pw, Definition def, ExtensionRegistry extReg) {
      RuntimeIntegrationModel model = (RuntimeIntegrationModel) extension;
      String ns = elementType.getNamespaceURI();
      String prefix = def.getPrefix(ns);
      boolean declare = prefix == null;
      if (declare) {
        prefix = RuntimeIntegrationModel.CLOUD_EXTENSION.getPrefix();
      }
      String tag = prefix + ":" + elementType.getLocalPart();
      pw.print("  <" + tag);
      if (declare) {
        DOMUtils.printAttribute("xmlns:" + prefix, ns, pw);
      }
      pw.println(">");
      SourceWSDLMetadata metadata = model.getSourceWSDLMetadata();
      if (metadata != null) {
        pw.print("    <" + prefix + ":" + METADATA);
        DOMUtils.printAttribute("targetNamespace", metadata.getTargetNamespace(), pw);
        DOMUtils.printAttribute("serviceName", metadata.getServiceName(), pw);
        DOMUtils.printAttribute("portName", metadata.getPortName(), pw);
        DOMUtils.printAttribute("location", metadata.getLocation(), pw);
        DOMUtils.printAttribute("signature", metadata.getSignature(), pw);
        pw.println("/>");
      }
      pw.println("  </" + tag + ">");
    }
  }
}

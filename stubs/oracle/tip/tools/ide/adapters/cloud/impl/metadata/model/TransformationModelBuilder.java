// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.impl.metadata.model;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.Properties;

import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.PortType;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.tip.tools.ide.adapters.cloud.api.metadata.OperationMapping;
import oracle.tip.tools.ide.adapters.cloud.api.metadata.TypeMapping;
import oracle.tip.tools.ide.adapters.cloud.api.model.TransformationModel;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapterException;
import oracle.tip.tools.ide.adapters.cloud.impl.metadata.wsdl.WSDLMetadataParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Rebuilds the transformation model of a flow endpoint from the artifacts generated for it: its
 * integration WSDL and its JCA file (see CACFileGenerator for the JCA layout).
 */
public class TransformationModelBuilder {

  /**
   * The model is rebuilt into the context handed to rebuild.
   */
  public TransformationModelBuilder(AdapterPluginContext context) {
  }

  /**
   * One operation mapping per operation of the WSDL's port types, its request mapped to the
   * input message's parts and its properties taken from the JCA interaction of the same
   * operation. Leaves in the context: "wsdlDefinition", "generatedPortType" (the QName of the
   * WSDL's port type), "connectionProperties" (those of the JCA
   * connection factory), "targetService" and "targetPort" when the JCA has them, and
   * "RTWSDLDEF" and "generatedRTWSDLURI" when a runtime WSDL (name_RT.wsdl) lies beside the WSDL.
   * Without a JCA file (null) the operations have no properties and the context keeps its
   * connection properties.
   */
  public TransformationModel rebuild(AdapterPluginContext context, URL wsdlURL, URL jcaURL) throws CloudApplicationAdapterException,
                                                                                               IOException {
    Definition definition = readWSDL(wsdlURL);
    context.setContextObject("wsdlDefinition", definition);

    String wsdl = wsdlURL.toString();
    int dot = wsdl.lastIndexOf('.');
    try {
      if (dot > wsdl.lastIndexOf('/') && "file".equals(wsdlURL.getProtocol())) {
        URL rtURL = new URL(wsdl.substring(0, dot) + "_RT" + wsdl.substring(dot));
        if (new File(rtURL.toURI()).exists()) {
          context.setContextObject("RTWSDLDEF", readWSDL(rtURL));
          context.setContextObject("generatedRTWSDLURI", rtURL.toURI());
        }
      }
    } catch (URISyntaxException e) {
      throw new CloudApplicationAdapterException("Unable to read the runtime WSDL of " + wsdl, e);
    }

    NodeList interactions = null;
    if (jcaURL != null) {
      Document jca = readJCA(jcaURL);
      Properties connectionProperties = new Properties();
      NodeList factories = jca.getElementsByTagNameNS("*", "connection-factory");
      for (int i = 0; i < factories.getLength(); i++) {
        readProperties((Element) factories.item(i), connectionProperties);
      }
      context.setContextObject("connectionProperties", connectionProperties);
      context.setContextObject("targetService", connectionProperties.getProperty("targetService"));
      context.setContextObject("targetPort", connectionProperties.getProperty("targetPort"));
      interactions = jca.getElementsByTagNameNS("*", "endpoint-interaction");
    }

    TransformationModel model = new TransformationModel();
    for (Iterator<?> portTypes = definition.getAllPortTypes().values().iterator(); portTypes.hasNext();) {
      PortType portType = (PortType) portTypes.next();
      context.setContextObject("generatedPortType", portType.getQName());
      for (Iterator<?> operations = portType.getOperations().iterator(); operations.hasNext();) {
        Operation operation = (Operation) operations.next();
        OperationMapping mapping = new OperationMapping(operation.getName());
        Input input = operation.getInput();
        if (input != null && input.getMessage() != null) {
          for (Iterator<?> parts = input.getMessage().getOrderedParts(null).iterator(); parts.hasNext();) {
            Part part = (Part) parts.next();
            QName name = part.getElementName() != null ? part.getElementName() : part.getTypeName();
            if (name != null) {
              mapping.getRequestObjectMappings().add(new TypeMapping(new CloudDataObjectNodeImpl(name)));
            }
          }
        }
        for (int i = 0; interactions != null && i < interactions.getLength(); i++) {
          Element interaction = (Element) interactions.item(i);
          if (operation.getName().equals(interaction.getAttribute("operation"))) {
            readProperties(interaction, mapping.getOperationProperties());
          }
        }
        model.getOperationMappings().add(mapping);
      }
    }
    return model;
  }

  private Definition readWSDL(URL url) throws CloudApplicationAdapterException, IOException {
    try (InputStream in = url.openStream()) {
      return new WSDLMetadataParser().parseDefinition(url.toString(), in, null);
    } catch (WSDLException e) {
      throw new CloudApplicationAdapterException("Unable to parse the WSDL " + url, e);
    }
  }

  private Document readJCA(URL url) throws CloudApplicationAdapterException, IOException {
    try (InputStream in = url.openStream()) {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      return dbf.newDocumentBuilder().parse(in);
    } catch (ParserConfigurationException e) {
      throw new CloudApplicationAdapterException("Unable to read the JCA file " + url, e);
    } catch (SAXException e) {
      throw new CloudApplicationAdapterException("Unable to read the JCA file " + url, e);
    }
  }

  /**
   * The name and value attributes of the property elements under the element.
   */
  private static void readProperties(Element element, Properties properties) {
    NodeList props = element.getElementsByTagNameNS("*", "property");
    for (int i = 0; i < props.getLength(); i++) {
      Element prop = (Element) props.item(i);
      properties.setProperty(prop.getAttribute("name"), prop.getAttribute("value"));
    }
  }
}

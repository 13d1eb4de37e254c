// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.impl.generation.jca;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.tip.tools.ide.adapters.cloud.api.connection.CloudConnection;
import oracle.tip.tools.ide.adapters.cloud.api.generation.DefaultRuntimeGenerationContext;
import oracle.tip.tools.ide.adapters.cloud.api.generation.ResourceCreationStrategy;
import oracle.tip.tools.ide.adapters.cloud.api.metadata.OperationMapping;
import oracle.tip.tools.ide.adapters.cloud.api.model.TransformationModel;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapterException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the JCA file of a flow endpoint, name.jca:
 * <pre>
 * &lt;adapter-config name="cacName" adapter="pluginID" wsdlLocation="Ref.wsdl"&gt;
 *   &lt;connection-factory&gt;
 *     &lt;property name="..." value="..."/&gt;   (the connection properties)
 *   &lt;/connection-factory&gt;
 *   &lt;endpoint-interaction operation="op"&gt;
 *     &lt;interaction-spec&gt;&lt;property name="..." value="..."/&gt;&lt;/interaction-spec&gt;
 *   &lt;/endpoint-interaction&gt;
 * &lt;/adapter-config&gt;
 * </pre>
 * From the context: "cacName", "generatedWSDLURI", "cacOutputStrategy", "adapterConnection"
 * (else "connectionProperties") and "transformationModel".
 */
public class CACFileGenerator {

  public void generate(DefaultRuntimeGenerationContext context) throws CloudApplicationAdapterException {
    String name = (String) context.getContextObject("cacName");
    URI wsdlURI = (URI) context.getContextObject("generatedWSDLURI");
    ResourceCreationStrategy output = (ResourceCreationStrategy) context.getContextObject("cacOutputStrategy");
    CloudConnection connection = (CloudConnection) context.getContextObject("adapterConnection");
    Properties connectionProperties = connection != null ? connection.getConnectionProperties()
      : (Properties) context.getContextObject("connectionProperties");
    TransformationModel model = (TransformationModel) context.getContextObject("transformationModel");
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element config = doc.createElement("adapter-config");
      doc.appendChild(config);
      config.setAttribute("name", name);
      config.setAttribute("adapter", context.getAdapterPluginContext().getPluginID());
      if (wsdlURI != null) {
        String path = wsdlURI.getPath();
        config.setAttribute("wsdlLocation", path.substring(path.lastIndexOf('/') + 1));
      }
      Element factory = doc.createElement("connection-factory");
      config.appendChild(factory);
      addProperties(doc, factory, connectionProperties);
      if (model != null) {
        for (OperationMapping mapping : model.getOperationMappings()) {
          Element interaction = doc.createElement("endpoint-interaction");
          interaction.setAttribute("operation", mapping.getOperationName());
          config.appendChild(interaction);
          Element spec = doc.createElement("interaction-spec");
          interaction.appendChild(spec);
          addProperties(doc, spec, mapping.getOperationProperties());
        }
      }
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      transformer.transform(new DOMSource(doc), new StreamResult(bytes));
      output.createResource(name + ".jca", bytes.toByteArray());
    } catch (Exception e) {
      throw new CloudApplicationAdapterException("Unable to generate the JCA file of " + name, e);
    }
  }

  private static void addProperties(Document doc, Element parent, Properties properties) {
    if (properties == null) {
      return;
    }
    for (String key : properties.stringPropertyNames()) {
      Element property = doc.createElement("property");
      property.setAttribute("name", key);
      property.setAttribute("value", properties.getProperty(key));
      parent.appendChild(property);
    }
  }
}

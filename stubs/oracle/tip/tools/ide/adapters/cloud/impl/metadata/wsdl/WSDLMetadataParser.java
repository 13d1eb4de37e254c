// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.impl.metadata.wsdl;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import oracle.tip.tools.ide.adapters.cloud.api.model.CloudApplicationModel;
import oracle.tip.tools.ide.adapters.cloud.api.model.CloudDataObjectNode;
import oracle.tip.tools.ide.adapters.cloud.impl.metadata.CloudApplicationModelImpl;
import oracle.tip.tools.ide.adapters.cloud.impl.metadata.model.CloudDataObjectNodeImpl;

import org.xml.sax.InputSource;

/**
 * Reads WSDL documents (with wsdl4j) and puts their message types into an application model.
 */
public class WSDLMetadataParser {

  /**
   * Parses a WSDL document. Imported documents are read only when a base URI is given to resolve
   * them against. The properties (the connection's) are not needed to read a document.
   */
  public Definition parseDefinition(String baseURI, InputStream in, Properties properties) throws WSDLException {
    WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
    reader.setFeature("javax.wsdl.verbose", false);
    reader.setFeature("javax.wsdl.importDocuments", baseURI != null);
    return reader.readWSDL(baseURI, new InputSource(in));
  }

  /**
   * Adds to the model (a CloudApplicationModelImpl) a data object for each element or type that a
   * message part of the definition refers to.
   */
  public void processMetadata(CloudApplicationModel model, Definition definition) {
    CloudApplicationModelImpl cam = (CloudApplicationModelImpl) model;
    Set<QName> known = new HashSet<QName>();
    for (CloudDataObjectNode node : cam.getDataObjects()) {
      known.add(node.getQualifiedName());
    }
    for (Iterator<?> messages = definition.getMessages().values().iterator(); messages.hasNext();) {
      Message message = (Message) messages.next();
      for (Iterator<?> parts = message.getParts().values().iterator(); parts.hasNext();) {
        Part part = (Part) parts.next();
        QName name = part.getElementName() != null ? part.getElementName() : part.getTypeName();
        if (name != null && known.add(name)) {
          cam.addDataObject(new CloudDataObjectNodeImpl(name));
        }
      }
    }
  }
}

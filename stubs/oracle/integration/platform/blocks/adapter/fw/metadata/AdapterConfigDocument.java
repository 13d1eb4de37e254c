/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.integration.platform.blocks.adapter.fw.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import org.xml.sax.SAXException;

/**
 * A parsed adapter configuration (.jca) file: an adapter-config root whose connection-factory
 * holds property elements with name and value attributes.
 */
public class AdapterConfigDocument {

  private final AdapterConfig adapterConfig;

  private AdapterConfigDocument(AdapterConfig adapterConfig) {
    this.adapterConfig = adapterConfig;
  }

  public AdapterConfig getAdapterConfig() {
    return adapterConfig;
  }

  /**
   * The adapter-config element: the properties of its connection-factory, by name.
   */
  public static class AdapterConfig {

    private final Map<String, String> connectionFactoryProperties;

    private AdapterConfig(Map<String, String> connectionFactoryProperties) {
      this.connectionFactoryProperties = connectionFactoryProperties;
    }

    public Map<String, String> getConnectionFactoryProperties() {
      return connectionFactoryProperties;
    }
  }

  public static class Factory {

    private Factory() {
    }

    /**
     * Reads a .jca document. A document that is not well-formed XML fails with IOException.
     */
    public static AdapterConfigDocument parse(InputStream in) throws IOException {
      Document doc;
      try {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        doc = dbf.newDocumentBuilder().parse(in);
      } catch (ParserConfigurationException e) {
        throw new IOException(e.getMessage(), e);
      } catch (SAXException e) {
        throw new IOException(e.getMessage(), e);
      }
      Map<String, String> properties = new HashMap<String, String>();
      NodeList factories = doc.getElementsByTagNameNS("*", "connection-factory");
      for (int i = 0; i < factories.getLength(); i++) {
        NodeList props = ((Element) factories.item(i)).getElementsByTagNameNS("*", "property");
        for (int j = 0; j < props.getLength(); j++) {
          Element prop = (Element) props.item(j);
          properties.put(prop.getAttribute("name"), prop.getAttribute("value"));
        }
      }
      return new AdapterConfigDocument(new AdapterConfig(properties));
    }
  }
}

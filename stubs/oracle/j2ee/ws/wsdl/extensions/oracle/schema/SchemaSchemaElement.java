/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.j2ee.ws.wsdl.extensions.oracle.schema;

import org.w3c.dom.Element;

/**
 * One XML schema of a WSDL: its schema element, the URL of the document it comes from (null for a
 * schema inline in the WSDL) and its location as the importing schema references it.
 */
public class SchemaSchemaElement {

  private final String docId;
  private final Element doc;
  private final String schemaLocation;

  public SchemaSchemaElement(String docId, Element doc, String schemaLocation) {
    this.docId = docId;
    this.doc = doc;
    this.schemaLocation = schemaLocation;
  }

  public String getDocId() {
    return docId;
  }

  public Element getDoc() {
    return doc;
  }

  public String getSchemaLocation() {
    return schemaLocation;
  }
}

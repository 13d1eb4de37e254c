/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.j2ee.ws.wsdl.extensions.oracle.schema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.wsdl.Definition;
import javax.wsdl.Types;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.schema.SchemaReference;

/**
 * The XML schemas of a WSDL definition: those inline in its types and, once each, every schema
 * they import, include or redefine, directly or further down.
 */
public class SchemaCollection {

  private final List<SchemaSchemaElement> schemaElements = new ArrayList<SchemaSchemaElement>();

  public SchemaCollection(Definition definition) {
    Types types = definition.getTypes();
    if (types == null) {
      return;
    }
    Set<String> visited = new HashSet<String>();
    for (Object element : types.getExtensibilityElements()) {
      if (element instanceof Schema) {
        Schema schema = (Schema) element;
        schemaElements.add(new SchemaSchemaElement(null, schema.getElement(), null));
        addReferencedSchemas(schema, visited);
      }
    }
  }

  private void addReferencedSchemas(Schema schema, Set<String> visited) {
    List<SchemaReference> references = new ArrayList<SchemaReference>();
    for (Object imports : schema.getImports().values()) {
      for (Object reference : (List<?>) imports) {
        references.add((SchemaReference) reference);
      }
    }
    for (Object reference : schema.getIncludes()) {
      references.add((SchemaReference) reference);
    }
    for (Object reference : schema.getRedefines()) {
      references.add((SchemaReference) reference);
    }
    for (SchemaReference reference : references) {
      Schema referenced = reference.getReferencedSchema();
      if (referenced != null && visited.add(referenced.getDocumentBaseURI())) {
        schemaElements.add(new SchemaSchemaElement(referenced.getDocumentBaseURI(), referenced.getElement(),
                                                   reference.getSchemaLocationURI()));
        addReferencedSchemas(referenced, visited);
      }
    }
  }

  public Iterator<SchemaSchemaElement> getAllSchemaElements() {
    return schemaElements.iterator();
  }
}

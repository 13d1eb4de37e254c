// Stand-in for outside code that is not available here (adapter runtime), written from the project's callers.
package oracle.cloud.adapter.common.model;

import javax.wsdl.extensions.ExtensibilityElement;
import javax.xml.namespace.QName;

/**
 * The extension element an integration WSDL carries at its top level to record the source WSDL
 * metadata of the connection. Written and read by CommonUtils.serializeWSDL / parseWSDL.
 */
public class RuntimeIntegrationModel implements ExtensibilityElement {

  public static final QName CLOUD_EXTENSION =
    new QName("urn:cloud-adapter:runtime", "runtimeIntegrationModel", "rim");

  private QName elementType = CLOUD_EXTENSION;
  private Boolean required;
  private SourceWSDLMetadata sourceWSDLMetadata;

  public SourceWSDLMetadata getSourceWSDLMetadata() {
    return sourceWSDLMetadata;
  }

  public void setSourceWSDLMetadata(SourceWSDLMetadata sourceWSDLMetadata) {
    this.sourceWSDLMetadata = sourceWSDLMetadata;
  }

  @Override
  public void setElementType(QName elementType) {
    this.elementType = elementType;
  }

  @Override
  public QName getElementType() {
    return elementType;
  }

  @Override
  public void setRequired(Boolean required) {
    this.required = required;
  }

  @Override
  public Boolean getRequired() {
    return required;
  }
}

/*
 * Binds a headersType element to a list of name/value entries, one per param child.
 */
package oracle.cloud.security.oauth.client.template.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "headersType", propOrder = {
    "param"
})
public class HeadersType {

    @XmlElement(required = true)
    protected List<NVType> param;

  // Creates the list on first use and returns the field itself, so callers add headers by changing
  // the returned list.
  public List<NVType> getParam() {
    if (param == null) {
      param = new ArrayList<>();
    }
    return this.param;
  }

}

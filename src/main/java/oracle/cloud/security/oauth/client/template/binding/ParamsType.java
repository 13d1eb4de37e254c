/*
 * Binds a paramsType element, used for a URI's query parameters, to a list of name/value entries.
 */
package oracle.cloud.security.oauth.client.template.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "paramsType", propOrder = {
    "param"
})
public class ParamsType {
    @XmlElement(required = true)
    protected List<NVType> param;

    // Creates the list on first use and returns the field itself, so changes to the returned list
    // change this object.
    public List<NVType> getParam() {
      if (param == null) {
        param = new ArrayList<>();
      }
      return this.param;
    }

}

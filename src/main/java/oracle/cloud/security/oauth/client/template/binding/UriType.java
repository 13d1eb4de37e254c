/*
 * Pairs a base URI string with optional query parameters and joins them into one address string in
 * toString.
 */
package oracle.cloud.security.oauth.client.template.binding;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "uriType", propOrder = {
    "uri",
    "params"
})
public class UriType {

    @XmlElement(required = true)
    protected String uri;
    protected ParamsType params;

    public String getUri() {
        return uri;
    }

    public void setUri(String value) {
        this.uri = value;
    }

    public ParamsType getParams() {
        return params;
    }

    public void setParams(ParamsType value) {
        this.params = value;
    }

    @Override
    public String toString(){
        StringBuilder uriBuilder = new StringBuilder();
        uriBuilder.append(this.getUri());
        ParamsType params = this.getParams();
        List<NVType> param = null;
        if(params != null){
            param = params.getParam();
        }
        if(param != null && param.size() > 0){
            uriBuilder.append("?");
            for(NVType paramType:param){
                // Names and values are appended as stored, so any escaping must already be in
                // them.
                uriBuilder.append(paramType.getName()).append("=").append(paramType.getValue());
                uriBuilder.append("&");
            }
            uriBuilder.deleteCharAt(uriBuilder.length() - 1);
        }
        return uriBuilder.toString();
    }
}

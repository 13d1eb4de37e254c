/*
 * Describes one HTTP request of a template: its method, target URI, optional headers and optional
 * body. toString renders it as curl-style command-line arguments and calls UriType.toString to
 * produce the address.
 */
package oracle.cloud.security.oauth.client.template.binding;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import oracle.cloud.security.oauth.client.util.OAuthUtil;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "httpRequestType", propOrder = {
    "method",
    "uri",
    "headers",
    "data"
})
public class HttpRequestType {

    @XmlElement(required = true)
    protected String method;
    @XmlElement(required = true)
    protected UriType uri;
    protected HeadersType headers;
    protected String data;

    public String getMethod() {
        return method;
    }

    public void setMethod(String value) {
        this.method = value;
    }

    public UriType getUri() {
        return uri;
    }

    public void setUri(UriType value) {
        this.uri = value;
    }

    public HeadersType getHeaders() {
        return headers;
    }

    public void setHeaders(HeadersType value) {
        this.headers = value;
    }

    public String getData() {
        return data;
    }

    public void setData(String value) {
        this.data = value;
    }
    @Override
    public String toString(){
        StringBuilder hBuilder = new StringBuilder();
        String method = getMethod();
        // A method that OAuthUtil.isNull reports as null is shown as GET.
        if(OAuthUtil.isNull(method)){
            method = "GET";
        }
        hBuilder.append("-X ").append(method).append(" " );
        HeadersType headers = this.getHeaders();
        if(headers != null){
            List<NVType> param = headers.getParam();
            if(param != null && param.size() > 0){
                for(NVType paramType:param){
                    hBuilder.append("-H ").append("'");
                    hBuilder.append(paramType.getName()).append(": ").append(paramType.getValue()).append("' ");
                }
            }
        }
        String data = this.getData();
        if(!OAuthUtil.isNull(data)){
            hBuilder.append("-d ").append("'").append(data).append("' ");
        }
        // The URI is required by the schema and is dereferenced without a check, so it must be set
        // before toString is called.
        UriType uriType = this.getUri();
        hBuilder.append("'").append(uriType.toString()).append("'");
        return hBuilder.toString();
    }
}

package oracle.cloud.connectivity.rest;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Base of the REST beans: the links of a resource. The list is created by the first addLink, so a
 * bean without links has none in its JSON.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class AbstractResourceBean {

  private List<Link> links;

  public AbstractResourceBean() {
  }

  public void addLink(Link link) {
    if (links == null) {
      links = new ArrayList<Link>();
    }
    links.add(link);
  }

  public List<Link> getLinks() {
    return links;
  }

  public void setLinks(List<Link> links) {
    this.links = links;
  }
}

/*
 * ApplicationType extended with a list of links, marshalled inside one links wrapper element with
 * a link element for each entry.
 */
package oracle.cloud.connectivity.rest;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import oracle.cloud.connectivity.ApplicationType;

/**
 * An application type kept in memory by 1.0.0/applicationTypes, with its links.
 */
@XmlRootElement(name = "applicationType")
public class ApplicationTypeResourceBean extends ApplicationType {

  private List<Link> link;

  public ApplicationTypeResourceBean() {
  }

  /**
   * A null list writes no links element at all.
   */
  @XmlElementWrapper(name = "links")
  public List<Link> getLink() {
    return link;
  }

  public void setLink(List<Link> link) {
    this.link = link;
  }
}

/*
 * Flattens an AdapterDeployment into string fields that JAX-RS serializes as XML or JSON. The
 * fields are the adapter ID, the version string, a locale-formatted last-modified time, the
 * deploying user, the signature, both statuses and an ID built from adapter ID and version. JAXB
 * binds the fields directly, and null fields are left out of JSON output.
 */
package oracle.cloud.connectivity.rest;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import oracle.cloud.connectivity.services.AdapterDeployment;

/**
 * The java bean to be exposed through the REST interface (JAX-RS). The getter and setters are used by jersey framework when creating JSON responses, against the field
 * name.
 */
@XmlRootElement(name = "AdapterDeployment")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AdapterDeploymentResourceBean extends AbstractResourceBean
{

  private String adapterID;

  private String version;

  /**
   * Holds display text, not a timestamp, so its format depends on the locale given to the
   * constructor.
   */
  private String lastModified;

  private String deployedBy;

  private String deploymentSignature;

  private String deploymentStatus;

  private String registrationStatus;

  /**
   * Set only by the mapping constructor. Later calls to setAdapterID or setVersion do not refresh
   * it.
   */
  private String deploymentID;

  /**
   * No-argument constructor for frameworks that create the bean before filling its fields.
   */
  public AdapterDeploymentResourceBean()
  {
    super();
  }

  @Override
  public String toString()
  {
    return " [adapterID:" + adapterID + ", version:" + version + ", lastModified:" + lastModified + ", deployedBy:" + deployedBy + ", deploymentSignature:"
        + deploymentSignature + ", deploymentStatus:" + deploymentStatus + ", registrationStatus:" + registrationStatus + ", deploymentID:" + deploymentID + "]";
  }

  /**
   * dep and its version object must not be null, since both are dereferenced here.
   */
  public AdapterDeploymentResourceBean(AdapterDeployment dep, Locale locale, UriInfo uriInfo)
  {
    super();
    this.adapterID = dep.getAdapterID();
    this.version = dep.getVersion().getVersion();
    // Uses the medium date style and the long time style, both in the given locale.
    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG, locale);
    // getLastModified is taken as milliseconds since the epoch, the unit the Date(long)
    // constructor expects.
    Date date = new Date(dep.getLastModified());
    lastModified = df.format(date);
    this.deployedBy = dep.getUserid();
    this.deploymentSignature = dep.getSignature();
    this.registrationStatus = dep.getRegistrationStatus();
    this.deploymentStatus = dep.getDeploymentStatus();

    // For example, adapter "sample" at version "1.0" gives "sample_1.0".
    this.deploymentID = this.adapterID + "_" + this.version;
  }

  public String getAdapterID()
  {
    return adapterID;
  }

  public void setAdapterID(String adapterID)
  {
    this.adapterID = adapterID;
  }

  public String getVersion()
  {
    return version;
  }

  public void setVersion(String version)
  {
    this.version = version;
  }

  public String getLastModified()
  {
    return lastModified;
  }

  public void setLastModified(String lastModified)
  {
    this.lastModified = lastModified;
  }

  public String getDeployedBy()
  {
    return deployedBy;
  }

  public void setDeployedBy(String deployedBy)
  {
    this.deployedBy = deployedBy;
  }

  public String getDeploymentSignature()
  {
    return deploymentSignature;
  }

  public void setDeploymentSignature(String deploymentSignature)
  {
    this.deploymentSignature = deploymentSignature;
  }

  public String getDeploymentStatus()
  {
    return deploymentStatus;
  }

  public void setDeploymentStatus(String deploymentStatus)
  {
    this.deploymentStatus = deploymentStatus;
  }

  public String getRegistrationStatus()
  {
    return registrationStatus;
  }

  public void setRegistrationStatus(String registrationStatus)
  {
    this.registrationStatus = registrationStatus;
  }

  public String getDeploymentID()
  {
    return deploymentID;
  }

  public void setDeploymentID(String deploymentID)
  {
    this.deploymentID = deploymentID;
  }

}

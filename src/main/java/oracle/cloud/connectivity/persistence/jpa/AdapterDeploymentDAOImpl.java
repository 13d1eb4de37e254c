/*
 * JPA entity for one row of ADAPTER_DEPLOYMENT: the archive bytes with its artifact id, name and
 * version, signature, deployer, modification time, type and active flags, developer key and
 * tenant, plus the dependency rows it owns. AdapterDeploymentPersistenceManager finds rows by
 * artifactID, by artifactID with version, or by artifactID with active equal to 1, and persists,
 * merges or removes them, each of which cascades to the dependency list.
 */
package oracle.cloud.connectivity.persistence.jpa;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One stored adapter deployment: the archive and what was recorded about it.
 */
@Entity
@Table(name = "ADAPTER_DEPLOYMENT")
public class AdapterDeploymentDAOImpl {
  /**
   * Taken from a generator table when the row is persisted, so it is null on a new instance;
   * deleteAdapterDeployment looks the stored row up by this value.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.TABLE)
  @Column(name = "DEPLOYMENT_ID")
  private Long id;

  @Column(name = "ARTIFACT_ID")
  private String artifactID;

  @Column(name = "ARTIFACT_NAME")
  private String artifactName;

  @Column(name = "ARTIFACT_VERSION")
  private String version;

  @Lob
  @Column(name = "ARTIFACT_DATA")
  private byte[] artifactData;

  @Column(name = "SIGNATURE")
  private String signature;

  @Column(name = "DEPLOYED_BY")
  private String deployedBy;

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "LAST_MODIFIED")
  private Date lastModified;

  @Column(name = "ARTIFACT_TYPE")
  private Short type;

  /**
   * findActiveDeployment treats 1 as active and returns the first row it gets when several match.
   */
  @Column(name = "ACTIVE")
  private Short active;

  @Column(name = "DEVELOPER_KEY", length = 4000)
  private String developerKey;

  @Column(name = "TENANT_ID")
  private String tenantID;

  /**
   * Inverse side of AdapterDeploymentDependencyDAOImpl.adapterDeployment, which holds
   * DEPLOYMENT_ID, so each dependency added here also needs setAdapterDeployment pointing at this
   * deployment. Eager fetch fills the list while the reading EntityManager is still open, which
   * matters because the persistence manager closes its own after each query; orphan removal
   * deletes rows dropped from the list when the deployment is merged.
   */
  @OneToMany(mappedBy = "adapterDeployment", cascade = CascadeType.ALL, orphanRemoval = true,
             fetch = FetchType.EAGER)
  private List<AdapterDeploymentDependencyDAOImpl> dependencies =
    new ArrayList<AdapterDeploymentDependencyDAOImpl>();

  public AdapterDeploymentDAOImpl() {
  }

  public Long getId() {
    return id;
  }

  public String getArtifactID() {
    return artifactID;
  }

  public void setArtifactID(String artifactID) {
    this.artifactID = artifactID;
  }

  public String getArtifactName() {
    return artifactName;
  }

  public void setArtifactName(String artifactName) {
    this.artifactName = artifactName;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public byte[] getArtifactData() {
    return artifactData;
  }

  public void setArtifactData(byte[] artifactData) {
    this.artifactData = artifactData;
  }

  public String getSignature() {
    return signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  public String getDeployedBy() {
    return deployedBy;
  }

  public void setDeployedBy(String deployedBy) {
    this.deployedBy = deployedBy;
  }

  public Date getLastModified() {
    return lastModified;
  }

  public void setLastModified(Date lastModified) {
    this.lastModified = lastModified;
  }

  public void setType(Short type) {
    this.type = type;
  }

  public void setActive(Short active) {
    this.active = active;
  }

  public String getDeveloperKey() {
    return developerKey;
  }

  public void setDeveloperKey(String developerKey) {
    this.developerKey = developerKey;
  }

  public void setTenantID(String tenantID) {
    this.tenantID = tenantID;
  }

  public List<AdapterDeploymentDependencyDAOImpl> getDependencies() {
    return dependencies;
  }

  public void setDependencies(List<AdapterDeploymentDependencyDAOImpl> dependencies) {
    this.dependencies = dependencies;
  }
}

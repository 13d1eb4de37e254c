/*
 * JPA entity for one row of ADAPTER_DEPLOYMENT_DEPENDENCY: a named byte blob that belongs to one
 * deployment and is stored through the cascade of that deployment's dependency list.
 */
package oracle.cloud.connectivity.persistence.jpa;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One library jar of a stored adapter deployment.
 */
@Entity
@Table(name = "ADAPTER_DEPLOYMENT_DEPENDENCY")
public class AdapterDeploymentDependencyDAOImpl {
  @Id
  @GeneratedValue(strategy = GenerationType.TABLE)
  @Column(name = "DEPENDENCY_ID")
  private Long id;

  /**
   * Owning side of the relation: this field, not the parent's list, writes DEPLOYMENT_ID, so it
   * must be set before the parent is persisted or merged.
   */
  @ManyToOne
  @JoinColumn(name = "DEPLOYMENT_ID")
  private AdapterDeploymentDAOImpl adapterDeployment;

  @Column(name = "DEPENDENCY_NAME", length = 1024)
  private String dependencyName;

  @Lob
  @Column(name = "DEPENDENCY_DATA")
  private byte[] dependencyData;

  public AdapterDeploymentDependencyDAOImpl() {
  }

  public void setAdapterDeployment(AdapterDeploymentDAOImpl adapterDeployment) {
    this.adapterDeployment = adapterDeployment;
  }

  public void setDependencyName(String dependencyName) {
    this.dependencyName = dependencyName;
  }

  public void setDependencyData(byte[] dependencyData) {
    this.dependencyData = dependencyData;
  }
}

package oracle.cloud.connectivity;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A connection: an adapter type (applicationTypeRef, the type's name), its property values, the
 * chosen security policy and role, and the files uploaded for its properties. The lists and sets
 * returned are the live ones.
 */
public class ApplicationInstance {

  private String id;
  private String instanceCode;
  private String displayName;
  private String applicationTypeRef;
  private String applicationType;
  private List<NVPair> connectionProperty = new ArrayList<NVPair>();
  private Set<Attachment> attachments = new HashSet<Attachment>();
  private SecurityPolicy securityPolicy;
  private IntegrationRole integrationRole;
  private String agentDefinition;
  private BigDecimal percentageComplete;
  private String pluginVersion;
  private String updatePluginVersion;
  private byte[] sourceArtifacts;
  private String revision;
  private InstanceStatus status;
  private boolean hidden;

  public ApplicationInstance() {
  }

  /**
   * Reads an instance from its JSON form, the form the REST layer and the store use.
   */
  public static ApplicationInstance fromContentString(String content) throws IOException {
    return new ObjectMapper().readValue(content, ApplicationInstance.class);
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getInstanceCode() {
    return instanceCode;
  }

  public void setInstanceCode(String instanceCode) {
    this.instanceCode = instanceCode;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  /**
   * The name of the adapter type.
   */
  public String getApplicationTypeRef() {
    return applicationTypeRef;
  }

  public void setApplicationTypeRef(String applicationTypeRef) {
    this.applicationTypeRef = applicationTypeRef;
  }

  /**
   * The id of the adapter type.
   * @deprecated use getApplicationTypeRef
   */
  @Deprecated
  public String getApplicationType() {
    return applicationType;
  }

  @Deprecated
  public void setApplicationType(String applicationType) {
    this.applicationType = applicationType;
  }

  public List<NVPair> getConnectionProperty() {
    return connectionProperty;
  }

  public void setConnectionProperty(List<NVPair> connectionProperty) {
    this.connectionProperty = connectionProperty;
  }

  public Set<Attachment> getAttachments() {
    return attachments;
  }

  public void setAttachments(Set<Attachment> attachments) {
    this.attachments = attachments;
  }

  public boolean hasAttachments() {
    return attachments != null && !attachments.isEmpty();
  }

  /**
   * Adds the attachment, replacing one with the same property and file name.
   */
  public void addAttachment(Attachment attachment) {
    if (attachments == null) {
      attachments = new HashSet<Attachment>();
    }
    attachments.remove(attachment);
    attachments.add(attachment);
  }

  /**
   * The first attachment of the property, or null.
   */
  public Attachment findAttachmentForProperty(String propertyName) {
    if (attachments != null && propertyName != null) {
      for (Attachment attachment : attachments) {
        if (propertyName.equals(attachment.getAttachmentPropertyName())) {
          return attachment;
        }
      }
    }
    return null;
  }

  /**
   * The attachment of the property with that file name, or null.
   */
  public Attachment findAttachmentForPropertyAndFile(String propertyName, String fileName) {
    if (attachments != null && propertyName != null) {
      for (Attachment attachment : attachments) {
        if (propertyName.equals(attachment.getAttachmentPropertyName()) &&
            fileName != null && fileName.equals(attachment.getAttachmentName())) {
          return attachment;
        }
      }
    }
    return null;
  }

  public boolean hasAttachmentForProperty(String propertyName) {
    return findAttachmentForProperty(propertyName) != null;
  }

  public SecurityPolicy getSecurityPolicy() {
    return securityPolicy;
  }

  public void setSecurityPolicy(SecurityPolicy securityPolicy) {
    this.securityPolicy = securityPolicy;
  }

  public IntegrationRole getIntegrationRole() {
    return integrationRole;
  }

  public void setIntegrationRole(IntegrationRole integrationRole) {
    this.integrationRole = integrationRole;
  }

  /**
   * The id of the agent group an on-premise connection goes through.
   */
  public String getAgentDefinition() {
    return agentDefinition;
  }

  public void setAgentDefinition(String agentDefinition) {
    this.agentDefinition = agentDefinition;
  }

  public BigDecimal getPercentageComplete() {
    return percentageComplete;
  }

  public void setPercentageComplete(BigDecimal percentageComplete) {
    this.percentageComplete = percentageComplete;
  }

  /**
   * The adapter revision the connection was created with.
   */
  public String getPluginVersion() {
    return pluginVersion;
  }

  public void setPluginVersion(String pluginVersion) {
    this.pluginVersion = pluginVersion;
  }

  /**
   * The adapter revision the connection was last updated with.
   */
  public String getUpdatePluginVersion() {
    return updatePluginVersion;
  }

  public void setUpdatePluginVersion(String updatePluginVersion) {
    this.updatePluginVersion = updatePluginVersion;
  }

  public byte[] getSourceArtifacts() {
    return sourceArtifacts;
  }

  public void setSourceArtifacts(byte[] sourceArtifacts) {
    this.sourceArtifacts = sourceArtifacts;
  }

  public String getRevision() {
    return revision;
  }

  public void setRevision(String revision) {
    this.revision = revision;
  }

  public InstanceStatus getStatus() {
    return status;
  }

  public void setStatus(InstanceStatus status) {
    this.status = status;
  }

  public boolean isHidden() {
    return hidden;
  }

  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }
}

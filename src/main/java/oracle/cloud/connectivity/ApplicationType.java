package oracle.cloud.connectivity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlTransient;

import oracle.tip.tools.ide.adapters.cloud.api.connection.PropertyDefinition;

/**
 * An adapter type, one per registered adapter plug-in (see ApplicationTypeBuilder). name is the
 * plug-in id, revision the plug-in version.
 */
public class ApplicationType {

  /** Feature of adapters that are used by the system and not listed. */
  public static final String SYSTEM_APPLICATION_FEATURE = "sdk.plugin.systemApplication";
  /** Feature of adapters that are listed only in preview mode. */
  public static final String PREVIEW_MODE_ONLY_FEATURE = "sdk.plugin.previewModeOnly";

  private String id;
  private String name;
  private String displayName;
  private String description;
  private String customSecurityPolicyDescription;
  private String revision;
  private InstallSource installSource;
  private List<PropertyDefinition> connectionInfo = new ArrayList<PropertyDefinition>();
  private SecurityPolicy defaultSecurityPolicy;
  private List<SecurityPolicy> supportedSecurityPolicies = new ArrayList<SecurityPolicy>();
  private List<SecurityPolicyInfo> securityPolicyInfos = new ArrayList<SecurityPolicyInfo>();
  private String oAuth3LeggedSupport;
  private VendorInfo vendorInfo;
  private List<FeatureInfo> featureInfoList = new ArrayList<FeatureInfo>();
  private List<Feature> features = new ArrayList<Feature>();
  private boolean onPremise;
  private boolean managedSecurity;
  private boolean localized;

  public ApplicationType() {
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getCustomSecurityPolicyDescription() {
    return customSecurityPolicyDescription;
  }

  public void setCustomSecurityPolicyDescription(String customSecurityPolicyDescription) {
    this.customSecurityPolicyDescription = customSecurityPolicyDescription;
  }

  public String getRevision() {
    return revision;
  }

  public void setRevision(String revision) {
    this.revision = revision;
  }

  public InstallSource getInstallSource() {
    return installSource;
  }

  public void setInstallSource(InstallSource installSource) {
    this.installSource = installSource;
  }

  /**
   * The property definitions of a connection of this type, as a new list (never null) of the
   * stored definitions.
   */
  public List<PropertyDefinition> getConnectionInfo() {
    List<PropertyDefinition> list = new ArrayList<PropertyDefinition>();
    if (connectionInfo != null) {
      list.addAll(connectionInfo);
    }
    return list;
  }

  /**
   * The definitions that apply to the connection's integration role: those without a scope, those
   * for both roles, and those of its role (all of them for a connection in both roles or without
   * a role).
   */
  public List<PropertyDefinition> getConnectionInfo(ApplicationInstance instance) {
    IntegrationRole role = instance.getIntegrationRole();
    List<PropertyDefinition> list = new ArrayList<PropertyDefinition>();
    for (PropertyDefinition definition : getConnectionInfo()) {
      IntegrationRole scope = definition.getPropertyScope();
      if (role == null || role == IntegrationRole.SOURCE_AND_TARGET || scope == null ||
          scope == IntegrationRole.SOURCE_AND_TARGET || scope == role) {
        list.add(definition);
      }
    }
    return list;
  }

  /**
   * The stored list itself (may be null); changes to it change the type.
   */
  @JsonIgnore
  public List<PropertyDefinition> getConnectionInfoOrig() {
    return connectionInfo;
  }

  public void setConnectionInfo(List<PropertyDefinition> connectionInfo) {
    this.connectionInfo = connectionInfo;
  }

  public SecurityPolicy getDefaultSecurityPolicy() {
    return defaultSecurityPolicy;
  }

  public void setDefaultSecurityPolicy(SecurityPolicy defaultSecurityPolicy) {
    this.defaultSecurityPolicy = defaultSecurityPolicy;
  }

  public List<SecurityPolicy> getSupportedSecurityPolicies() {
    return supportedSecurityPolicies;
  }

  public void setSupportedSecurityPolicies(List<SecurityPolicy> supportedSecurityPolicies) {
    this.supportedSecurityPolicies = supportedSecurityPolicies;
  }

  public List<SecurityPolicyInfo> getSecurityPolicyInfos() {
    return securityPolicyInfos;
  }

  public void setSecurityPolicyInfos(List<SecurityPolicyInfo> securityPolicyInfos) {
    this.securityPolicyInfos = securityPolicyInfos;
  }

  /**
   * Comma-separated ids of the policies that take a three-legged OAuth consent.
   */
  public String getOAuth3LeggedSupport() {
    return oAuth3LeggedSupport;
  }

  public void setOAuth3LeggedSupport(String oAuth3LeggedSupport) {
    this.oAuth3LeggedSupport = oAuth3LeggedSupport;
  }

  public VendorInfo getVendorInfo() {
    return vendorInfo;
  }

  public void setVendorInfo(VendorInfo vendorInfo) {
    this.vendorInfo = vendorInfo;
  }

  public List<FeatureInfo> getFeatureInfoList() {
    return featureInfoList;
  }

  public void setFeatureInfoList(List<FeatureInfo> featureInfoList) {
    this.featureInfoList = featureInfoList;
  }

  public List<Feature> getFeatures() {
    return features;
  }

  public void setFeatures(List<Feature> features) {
    this.features = features;
  }

  /**
   * True when the adapter declares the feature and has it enabled.
   */
  public boolean isFeatureSupported(String featureName) {
    if (features != null) {
      for (Feature feature : features) {
        if (feature.getName() != null && feature.getName().equals(featureName) && feature.isEnabled()) {
          return true;
        }
      }
    }
    return false;
  }

  @JsonIgnore
  public boolean isSystemApplication() {
    return isFeatureSupported(SYSTEM_APPLICATION_FEATURE);
  }

  @JsonIgnore
  public boolean isPreviewModeOnly() {
    return isFeatureSupported(PREVIEW_MODE_ONLY_FEATURE);
  }

  /**
   * True for an adapter whose connections go through an on-premise agent.
   */
  public boolean isOnPremise() {
    return onPremise;
  }

  public void setOnPremise(boolean onPremise) {
    this.onPremise = onPremise;
  }

  /**
   * True for an adapter whose credentials are kept in the managed (policy) store.
   */
  public boolean getManagedSecurity() {
    return managedSecurity;
  }

  public void setManagedSecurity(boolean managedSecurity) {
    this.managedSecurity = managedSecurity;
  }

  /**
   * Whether the NLS tokens of this copy have been resolved; not stored.
   */
  @JsonIgnore
  @XmlTransient
  public boolean isLocalized() {
    return localized;
  }

  @JsonIgnore
  public void setLocalized(boolean localized) {
    this.localized = localized;
  }

  /**
   * The policy a connection uses with the current revision of the adapter. A connection keeps its
   * policy while the adapter still supports it, or while it was last saved against this revision.
   * When an upgraded adapter has dropped the policy, the adapter's default (else its first
   * supported policy) takes its place. The role does not change the choice.
   */
  public SecurityPolicy getSelectedSecurityPolicyFromPlugin(SecurityPolicy selected, IntegrationRole role,
                                                            String pluginVersion, String updatePluginVersion) {
    String savedRevision = updatePluginVersion != null ? updatePluginVersion : pluginVersion;
    if (selected == null || supportedSecurityPolicies == null || supportedSecurityPolicies.isEmpty() ||
        supportedSecurityPolicies.contains(selected) || (savedRevision != null && savedRevision.equals(revision))) {
      return selected;
    }
    if (defaultSecurityPolicy != null) {
      return defaultSecurityPolicy;
    }
    return supportedSecurityPolicies.get(0);
  }
}

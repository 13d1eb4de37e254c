package oracle.cloud.connectivity;

import java.util.ArrayList;
import java.util.List;

import oracle.tip.tools.ide.adapters.cloud.api.connection.PropertyDefinition;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginConfig;

/**
 * Makes the ApplicationType of an adapter plug-in from its configuration (META-INF/cloud-adapter.xml).
 * Given an existing type, the builder refreshes it and keeps its id and install source.
 */
public class ApplicationTypeBuilder {

  private AdapterPluginConfig config;
  private ApplicationType applicationType;

  public ApplicationTypeBuilder(AdapterPluginConfig config) {
    this.config = config;
  }

  /**
   * The type to refresh instead of a new one.
   */
  public ApplicationTypeBuilder applicationType(ApplicationType applicationType) {
    this.applicationType = applicationType;
    return this;
  }

  public ApplicationType build() {
    ApplicationType type = applicationType != null ? applicationType : new ApplicationType();
    type.setName(config.getAdapterName());
    type.setDisplayName(config.getDisplayName());
    type.setDescription(config.getDescription());
    type.setCustomSecurityPolicyDescription(config.getCustomSecurityPolicyDescription());
    type.setRevision(config.getPluginVersion());
    // A copy, so that what the services add to the type does not change the plug-in's configuration.
    List<PropertyDefinition> connectionInfo = new ArrayList<PropertyDefinition>();
    if (config.getPropertyDefinitions() != null) {
      connectionInfo.addAll(config.getPropertyDefinitions());
    }
    type.setConnectionInfo(connectionInfo);
    type.setVendorInfo(config.getVendorInfo());
    type.setFeatureInfoList(config.getFeatureInfoList());
    type.setFeatures(config.getFeatures());
    type.setOnPremise(config.isOnPremise());
    type.setManagedSecurity(config.isManagedSecurity());
    type.setOAuth3LeggedSupport(config.getOAuth3LeggedSupport());

    List<SecurityPolicy> policies = new ArrayList<SecurityPolicy>();
    List<SecurityPolicyInfo> infos = new ArrayList<SecurityPolicyInfo>();
    if (config.getSupportedSecurityPolicy() != null) {
      for (Object entry : config.getSupportedSecurityPolicy()) {
        SecurityPolicy policy = (SecurityPolicy) entry;
        if (policy != null && !policies.contains(policy)) {
          policies.add(policy);
          SecurityPolicyInfo info = new SecurityPolicyInfo();
          info.setPolicy(policy);
          infos.add(info);
        }
      }
    }
    type.setSupportedSecurityPolicies(policies);
    type.setSecurityPolicyInfos(infos);
    return type;
  }
}

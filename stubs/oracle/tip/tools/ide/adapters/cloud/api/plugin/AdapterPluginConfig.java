// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.plugin;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import oracle.cloud.connectivity.AppIconSet;
import oracle.cloud.connectivity.Feature;
import oracle.cloud.connectivity.FeatureInfo;
import oracle.cloud.connectivity.SecurityPolicy;
import oracle.cloud.connectivity.VendorInfo;
import oracle.tip.tools.ide.adapters.cloud.api.connection.PropertyDefinition;

/**
 * The configuration of an adapter plug-in, the root of its META-INF/cloud-adapter.xml:
 * <pre>
 * &lt;cloud-adapter&gt;
 *   &lt;adapterName&gt;myapp&lt;/adapterName&gt;
 *   &lt;displayName&gt;My App&lt;/displayName&gt;
 *   &lt;pluginVersion&gt;1&lt;/pluginVersion&gt;
 *   &lt;adapterFactoryClassName&gt;com.example.MyAdapterFactory&lt;/adapterFactoryClassName&gt;
 *   &lt;supportedSecurityPolicy&gt;BASIC_AUTH&lt;/supportedSecurityPolicy&gt;
 *   &lt;propertyDefinition&gt;&lt;propertyName&gt;url&lt;/propertyName&gt;...&lt;/propertyDefinition&gt;
 *   &lt;feature&gt;&lt;name&gt;sdk.wsdl.regeneration&lt;/name&gt;&lt;enabled&gt;true&lt;/enabled&gt;&lt;/feature&gt;
 * &lt;/cloud-adapter&gt;
 * </pre>
 */
@XmlRootElement(name = "cloud-adapter")
@XmlAccessorType(XmlAccessType.FIELD)
public class AdapterPluginConfig {

  private String adapterName;
  private String displayName;
  private String description;
  private String pluginVersion;
  private String adapterFactoryClassName;
  private String webUIProviderClass;
  private String resourceBundle;
  private String catalog;
  private String customSecurityPolicyDescription;
  private String developerKey;
  private String oAuth3LeggedSupport;
  private String genericAuthSupport;
  private boolean onPremise;
  private boolean managedSecurity;
  @XmlElement(name = "supportedSecurityPolicy", type = SecurityPolicy.class)
  private List<Object> supportedSecurityPolicy = new ArrayList<Object>();
  @XmlElement(name = "propertyDefinition")
  private List<PropertyDefinition> propertyDefinitions = new ArrayList<PropertyDefinition>();
  private AppIconSet iconSet;
  private VendorInfo vendorInfo;
  @XmlElement(name = "featureInfo")
  private List<FeatureInfo> featureInfoList = new ArrayList<FeatureInfo>();
  @XmlElement(name = "feature")
  private List<Feature> features = new ArrayList<Feature>();

  public AdapterPluginConfig() {
  }

  /**
   * Reads a configuration from the text of a cloud-adapter.xml.
   */
  public static AdapterPluginConfig fromContentString(String content) throws JAXBException {
    return (AdapterPluginConfig) JAXBContext.newInstance(AdapterPluginConfig.class).createUnmarshaller()
      .unmarshal(new StringReader(content));
  }

  public String getAdapterName() {
    return adapterName;
  }

  public void setAdapterName(String adapterName) {
    this.adapterName = adapterName;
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

  public String getPluginVersion() {
    return pluginVersion;
  }

  public void setPluginVersion(String pluginVersion) {
    this.pluginVersion = pluginVersion;
  }

  public String getAdapterFactoryClassName() {
    return adapterFactoryClassName;
  }

  public void setAdapterFactoryClassName(String adapterFactoryClassName) {
    this.adapterFactoryClassName = adapterFactoryClassName;
  }

  public String getWebUIProviderClass() {
    return webUIProviderClass;
  }

  public void setWebUIProviderClass(String webUIProviderClass) {
    this.webUIProviderClass = webUIProviderClass;
  }

  public String getResourceBundle() {
    return resourceBundle;
  }

  public void setResourceBundle(String resourceBundle) {
    this.resourceBundle = resourceBundle;
  }

  public String getCatalog() {
    return catalog;
  }

  public void setCatalog(String catalog) {
    this.catalog = catalog;
  }

  public String getCustomSecurityPolicyDescription() {
    return customSecurityPolicyDescription;
  }

  public void setCustomSecurityPolicyDescription(String customSecurityPolicyDescription) {
    this.customSecurityPolicyDescription = customSecurityPolicyDescription;
  }

  public String getDeveloperKey() {
    return developerKey;
  }

  public void setDeveloperKey(String developerKey) {
    this.developerKey = developerKey;
  }

  /**
   * Comma-separated ids of the security policies that use a three-legged OAuth flow.
   */
  public String getOAuth3LeggedSupport() {
    return oAuth3LeggedSupport;
  }

  public void setOAuth3LeggedSupport(String oAuth3LeggedSupport) {
    this.oAuth3LeggedSupport = oAuth3LeggedSupport;
  }

  /**
   * Comma-separated ids of the security policies handled by the generic OAuth flow.
   */
  public String getGenericAuthSupport() {
    return genericAuthSupport;
  }

  public void setGenericAuthSupport(String genericAuthSupport) {
    this.genericAuthSupport = genericAuthSupport;
  }

  public boolean isOnPremise() {
    return onPremise;
  }

  public void setOnPremise(boolean onPremise) {
    this.onPremise = onPremise;
  }

  public boolean isManagedSecurity() {
    return managedSecurity;
  }

  public void setManagedSecurity(boolean managedSecurity) {
    this.managedSecurity = managedSecurity;
  }

  /**
   * The supported security policies (SecurityPolicy values).
   */
  public List<Object> getSupportedSecurityPolicy() {
    return supportedSecurityPolicy;
  }

  public void setSupportedSecurityPolicy(List<Object> supportedSecurityPolicy) {
    this.supportedSecurityPolicy = supportedSecurityPolicy;
  }

  public List<PropertyDefinition> getPropertyDefinitions() {
    return propertyDefinitions;
  }

  public void setPropertyDefinitions(List<PropertyDefinition> propertyDefinitions) {
    this.propertyDefinitions = propertyDefinitions;
  }

  public void setIconSet(AppIconSet iconSet) {
    this.iconSet = iconSet;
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
}

// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.connection;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import oracle.cloud.connectivity.IntegrationRole;

/**
 * The definition of one connection property of an adapter, as listed in its cloud-adapter.xml.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PropertyDefinition {

  private String propertyName;
  private String displayName;
  private String propertyDescription;
  private String shortDescription;
  private PropertyType propertyType;
  private PropertyGroup propertyGroup;
  private Boolean required;
  private Boolean persistent;
  private Boolean hidden;
  private Integer length;
  private String defaultValue;
  private IntegrationRole propertyScope;
  @XmlElement(name = "key")
  private List<Key> keys = new ArrayList<Key>();

  public PropertyDefinition() {
  }

  public String getPropertyName() {
    return propertyName;
  }

  public void setPropertyName(String propertyName) {
    this.propertyName = propertyName;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getPropertyDescription() {
    return propertyDescription;
  }

  public void setPropertyDescription(String propertyDescription) {
    this.propertyDescription = propertyDescription;
  }

  public String getShortDescription() {
    return shortDescription;
  }

  public void setShortDescription(String shortDescription) {
    this.shortDescription = shortDescription;
  }

  public PropertyType getPropertyType() {
    return propertyType;
  }

  public void setPropertyType(PropertyType propertyType) {
    this.propertyType = propertyType;
  }

  public PropertyGroup getPropertyGroup() {
    return propertyGroup;
  }

  public void setPropertyGroup(PropertyGroup propertyGroup) {
    this.propertyGroup = propertyGroup;
  }

  /**
   * Unset counts as false.
   */
  public boolean isRequired() {
    return Boolean.TRUE.equals(required);
  }

  public void setRequired(Boolean required) {
    this.required = required;
  }

  /**
   * Unset counts as false.
   */
  public boolean isPersistent() {
    return Boolean.TRUE.equals(persistent);
  }

  public void setPersistent(Boolean persistent) {
    this.persistent = persistent;
  }

  /**
   * Unset counts as false.
   */
  public boolean isHidden() {
    return Boolean.TRUE.equals(hidden);
  }

  public void setHidden(Boolean hidden) {
    this.hidden = hidden;
  }

  public Integer getLength() {
    return length;
  }

  public void setLength(Integer length) {
    this.length = length;
  }

  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  /**
   * The role (source, target or both) the property applies to.
   */
  public IntegrationRole getPropertyScope() {
    return propertyScope;
  }

  public void setPropertyScope(IntegrationRole propertyScope) {
    this.propertyScope = propertyScope;
  }

  /**
   * The choices of a CHOICE property.
   */
  public List<Key> getKeys() {
    return keys;
  }
}

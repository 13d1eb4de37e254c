/*
 * Holds the described items of an adapter's feature information as one list that callers read and
 * fill through the getter and setter.
 */
package oracle.cloud.connectivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Descriptive feature information an adapter shows to users.
 */
public class FeatureInfo {

  /**
   * Starts empty, not null, so items can be added to the list the getter returns without calling
   * the setter first.
   */
  private List<FeatureInfoProperty> featureInfoProperties = new ArrayList<FeatureInfoProperty>();

  public FeatureInfo() {
  }

  public List<FeatureInfoProperty> getFeatureInfoProperties() {
    return featureInfoProperties;
  }

  public void setFeatureInfoProperties(List<FeatureInfoProperty> featureInfoProperties) {
    this.featureInfoProperties = featureInfoProperties;
  }
}

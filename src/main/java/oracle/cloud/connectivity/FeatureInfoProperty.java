/*
 * Pairs a name with a description for one entry of an adapter's feature information. Both strings
 * are kept exactly as set, so any NLS token in them stays unresolved here.
 */
package oracle.cloud.connectivity;

/**
 * One described item of an adapter's feature information (may hold NLS tokens).
 */
public class FeatureInfoProperty {

  /**
   * Both fields stay null until set, and nothing here checks for null or empty values.
   */
  private String featureInfoPropertyName;
  private String featureInfoPropertyDescription;

  public FeatureInfoProperty() {
  }

  public String getFeatureInfoPropertyName() {
    return featureInfoPropertyName;
  }

  public void setFeatureInfoPropertyName(String featureInfoPropertyName) {
    this.featureInfoPropertyName = featureInfoPropertyName;
  }

  public String getFeatureInfoPropertyDescription() {
    return featureInfoPropertyDescription;
  }

  public void setFeatureInfoPropertyDescription(String featureInfoPropertyDescription) {
    this.featureInfoPropertyDescription = featureInfoPropertyDescription;
  }
}

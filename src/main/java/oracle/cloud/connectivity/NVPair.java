package oracle.cloud.connectivity;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A connection property: a name with either a string value or a map of values. Pairs are equal
 * by name alone, so a list of pairs can be searched or cleaned with new NVPair(name).
 */
public class NVPair {

  private String name;
  private String stringValue;
  private MapValues mapValue;

  public NVPair() {
  }

  public NVPair(String name) {
    this.name = name;
  }

  public NVPair(String name, String stringValue) {
    this.name = name;
    this.stringValue = stringValue;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getStringValue() {
    return stringValue;
  }

  public void setStringValue(String stringValue) {
    this.stringValue = stringValue;
  }

  public MapValues getMapValue() {
    return mapValue;
  }

  public void setMapValue(MapValues mapValue) {
    this.mapValue = mapValue;
  }

  @JsonIgnore
  public boolean isMap() {
    return mapValue != null;
  }

  /**
   * The string value; null for a map-valued pair.
   */
  @JsonIgnore
  public String getValue() {
    return stringValue;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof NVPair)) {
      return false;
    }
    String other = ((NVPair) o).name;
    return name == null ? other == null : name.equals(other);
  }

  @Override
  public int hashCode() {
    return name == null ? 0 : name.hashCode();
  }
}

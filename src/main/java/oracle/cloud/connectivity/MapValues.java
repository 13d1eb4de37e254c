/*
 * Holds the name-value entries of a map-valued connection property; NVPair.isMap is true once a
 * pair carries one of these.
 */
package oracle.cloud.connectivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of a map-valued connection property.
 */
public class MapValues {

  /**
   * Starts as an empty list and is null only if the setter is given null.
   */
  private List<NVPair> mapValues = new ArrayList<NVPair>();

  public MapValues() {
  }

  public List<NVPair> getMapValues() {
    return mapValues;
  }

  public void setMapValues(List<NVPair> mapValues) {
    this.mapValues = mapValues;
  }
}

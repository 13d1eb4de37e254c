/*
 * Bean for the root object, holding only the list of adapters.
 */
package oracle.cloud.connectivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of META-INF/connectivity-adapters.json: {"adapters": [{"name": ..., "platform": [{"name": ...}]}]}.
 */
public class Adapters {

  /**
   * Starts empty, so a root that never gets setAdapters returns an empty list.
   */
  private List<Adapter> adapters = new ArrayList<Adapter>();

  public Adapters() {
  }

  public List<Adapter> getAdapters() {
    return adapters;
  }

  public void setAdapters(List<Adapter> adapters) {
    this.adapters = adapters;
  }
}

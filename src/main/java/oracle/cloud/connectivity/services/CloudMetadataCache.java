package oracle.cloud.connectivity.services;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.tip.tools.ide.adapters.cloud.api.model.CachedModel;

/**
 * The downloaded metadata models, keyed by connection code. Null models are allowed.
 */
public class CloudMetadataCache {

  private final Map<String, CachedModel> models = Collections.synchronizedMap(new HashMap<String, CachedModel>());

  public CachedModel getCachedModel(String key) {
    return models.get(key);
  }

  public void putCachedModel(String key, CachedModel model) {
    models.put(key, model);
  }

  /**
   * @return true if a model was kept under the key
   */
  public boolean removeCachedModel(String key) {
    return models.remove(key) != null;
  }

  public void clearCache() {
    models.clear();
  }
}

// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.service;

import java.util.Properties;
import java.util.Set;

import oracle.tip.tools.ide.adapters.cloud.api.model.CachedModel;
import oracle.tip.tools.ide.adapters.cloud.api.model.CloudApplicationModel;

/**
 * The cache of downloaded application models, by key (the connection's code), offered to
 * plug-ins through their context.
 */
public interface MetadataCacheService {

  CloudApplicationModel getCachedModel(String key, boolean wait);

  CloudApplicationModel getCachedModel(String key, boolean wait, int waitTimeout);

  CachedModel getCachedDataModel(String key, boolean wait);

  CachedModel getCachedDataModel(String key, boolean wait, int waitTimeout);

  void updateCachedModel(String key, Set<String> signatureKeys, Properties props, CloudApplicationModel model);

  String getId();
}

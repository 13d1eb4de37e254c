package oracle.cloud.connectivity.services.validation;

import oracle.cloud.adapter.common.CloudAdapterInfo;
import oracle.cloud.adapter.common.CloudAdapterRegistry;
import oracle.cloud.connectivity.ApplicationType;
import oracle.cloud.connectivity.InstallSource;
import oracle.cloud.connectivity.persistence.PersistenceException;
import oracle.cloud.connectivity.services.ApplicationTypesService;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginConfig;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudAdapterErrorCode;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;

/**
 * Checks an adapter plug-in before it is registered.
 */
public class CloudAdapterValidator {

  /**
   * A deployed (PRIVATE) adapter may not take the name of an adapter installed with the server.
   *
   * @param config the plug-in configuration
   * @param typesService the application types, read without NLS conversion
   * @param installSource where the adapter comes from
   * @return the error, or null when the adapter may be registered
   * @throws PersistenceException if the application types cannot be read
   */
  public ErrorDetail validate(AdapterPluginConfig config, ApplicationTypesService typesService,
                              InstallSource installSource) throws PersistenceException {
    if (installSource == InstallSource.PRIVATE) {
      String name = config.getAdapterName().toLowerCase();
      ApplicationType type = typesService.findApplicationTypeByName(name);
      CloudAdapterInfo info = CloudAdapterRegistry.getRegisteredAdapter(name);
      if (type != null && InstallSource.PREINSTALLED.equals(type.getInstallSource()) && info != null &&
          info.isSystemCloudAdapter()) {
        return ErrorDetail.create(CloudAdapterErrorCode.ERR_PREINSTALLED_CONFLICT, null,
                                  new String[] { config.getAdapterName() });
      }
    }
    return null;
  }
}

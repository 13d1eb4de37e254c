/*
 * Deploys and undeploys custom adapters through persistence steps inherited from
 * CloudAdapterDeploymentManager. deployCustomAdapter resolves the acting user and looks up an
 * existing deployment for the plug-in configuration. It then either validates and updates that
 * deployment or persists a new one, and finally builds the AdapterDeployment it returns. The
 * deployment id is derived from the adapter name's hash code, so redeploying an adapter with the
 * same name reuses the same id.
 */
package oracle.cloud.connectivity.services;

import java.util.Date;

import oracle.cloud.adapter.common.deployment.AdapterArtifactDeploymentManager;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.persistence.jpa.AdapterDeploymentDAOImpl;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginConfig;

public class CustomAdapterDeploymentManager extends CloudAdapterDeploymentManager {
    public static final String MANAGER_NAME = "CustomAdapterDeploymentManager";
    public static final String CUSTOM_ADAPTER_FACTORY = "oracle.cloud.adapter.custom.connector.designtime.ProxyServiceAdapterFactory";
    public static final String CUSTOM_ADAPTER_WEB_UI_PROVIDER_CLASS = "oracle.cloud.adapter.custom.connector.ui.ProxyServiceAdapterUIProvider";
    public static final String CUSTOM_ADAPTER_CLOUD_CONNECTOR_BUNDLE = "oracle.cloud.adapter.custom.connector.l10n.ProxyServiceAdapterResourceBundle";

    /**
     * The argument is not kept; deployCustomAdapter reads the context from
     * ConnectivityServiceContextHolder at call time.
     */
    public CustomAdapterDeploymentManager(ConnectivityServiceContext context) {
    }

    public String getManagerName() {
        return MANAGER_NAME;
    }

    public AdapterDeployment deployCustomAdapter(AdapterPluginConfig adapterPluginConfig, byte[] shellJarContent) throws ConnectivityServiceException {

        // Falls back to Guest when no context is published or the context has no current user.
        String userID = "Guest";

        ConnectivityServiceContext context = ConnectivityServiceContextHolder.getContext();
        if (context != null) {
            String currentUserID = context.getCurrentUserID();
            userID = currentUserID != null ? currentUserID : "Guest";
        }
        try {
            // The artifact carries only the plug-in configuration; it is the lookup key for
            // loadPersistedDeployment and the payload for update, persist and the returned
            // deployment.
            AdapterArtifactDeploymentManager.Artifact deploymentArtifact = new AdapterArtifactDeploymentManager.Artifact();
            deploymentArtifact.setPluginConfig(adapterPluginConfig);
            AdapterDeploymentDAOImpl persistedDeployment = loadPersistedDeployment(deploymentArtifact);

            // One timestamp is shared by the stored record and the returned deployment, so both
            // report the same modification time.
            Date lastModified = new Date();

            if (persistedDeployment != null) {
                serviceLogger.info("Found existing deployment for " + adapterPluginConfig.getAdapterName() + ". Version " +
                    persistedDeployment.getVersion() + " of adapter " + persistedDeployment.getArtifactID());

                // Runs before updateDeployment, so an exception from it skips the update.
                validateDeploymentKeys((AdapterPluginConfig) deploymentArtifact.getPluginConfig(),
                                       persistedDeployment);

                // The id is the decimal form of String.hashCode of the name; for the name "ab"
                // that is 97*31+98, giving "3105", and a negative hash keeps its minus sign. The
                // same expression is repeated for persisting and for the returned deployment.
                updateDeployment(persistedDeployment, deploymentArtifact,
                                 String.valueOf(adapterPluginConfig.getAdapterName().hashCode()),
                                 shellJarContent, userID, adapterPluginConfig.getAdapterName(),
                                 lastModified);

            } else {
                serviceLogger.info("No existing deployment for " + adapterPluginConfig.getAdapterName() +
                    " creating new deployment.");
                persistNewDeployment(deploymentArtifact,
                                     String.valueOf(adapterPluginConfig.getAdapterName().hashCode()), shellJarContent,
                                     userID, adapterPluginConfig.getAdapterName(), lastModified);
            }

            return createAdapterDeployment(deploymentArtifact,
                                            String.valueOf(adapterPluginConfig.getAdapterName().hashCode()),
                                           userID, lastModified);

        } catch (ConnectivityServiceException e) {
            e.printStackTrace();
            // Only the error detail is carried into the new exception; the original stack trace is
            // printed to standard error first.
            throw new ConnectivityServiceException(e.getErrorDetail());
        }
    }

    public AdapterDeployment undeployCustomAdapter(String id) throws ConnectivityServiceException {
        // Delegates to the inherited undeploy step with null as its second argument.
        return undeployArtifact(id, null);
    }
}

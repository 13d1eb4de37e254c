/*
 * Picks the deployment manager for a context. When the CCS integration feature is off, the default
 * CloudAdapterDeploymentManager is returned. When it is on, the CCS manager is returned only if
 * the context object under the key "deploymnetContentType" is exactly application/json.
 */
package oracle.cloud.connectivity.services;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.adapter.common.deployment.AdapterArtifactDeploymentManager;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ccs.util.CCSUtils;

public class CloudAdapterDeploymentManagerFactory
{

    /**
     * Gives the AdapterDeploymentManager based on the CCS integration feature flag and the deployment content type
     */
    public AdapterArtifactDeploymentManager getAdapterDeploymentManager(ConnectivityServiceContext context)
    {

        if (!CommonUtils.isFeatureEnabled(CCSUtils.FEATURE_CCS_INTEGRATION))
        {
            return new CloudAdapterDeploymentManager();
        }

        // The context is read only once the feature is enabled, so a null context is tolerated
        // only when the feature is off.
        String adapterDataType =
                (String) context.getContextObject("deploymnetContentType");

        if (adapterDataType != null && adapterDataType.equals("application/json"))
        {
            return new CCSAdapterDeploymentManager(context);
        }
        else
        {
            return new CloudAdapterDeploymentManager();
        }

    }

}

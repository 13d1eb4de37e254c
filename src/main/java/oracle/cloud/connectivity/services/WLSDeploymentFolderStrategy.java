/*
 * Resolves the WebLogic folder for adapter plugin deployment: the platform's common components
 * home followed by plugins/cloudadapter/.deployment, created if absent. A null home yields null
 * rather than a folder, and any other failure is logged at FINE and rethrown as
 * ConnectivityServiceException.
 */
package oracle.cloud.connectivity.services;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jrf.ServerPlatformSupport;
import oracle.jrf.ServerPlatformSupportFactory;

/**
 * WebLogic Server strategy for deployment of resource adapter
 */

public class WLSDeploymentFolderStrategy implements DeploymentFolderStrategy {

    private final static Logger logger = Logger.getLogger("oracle.soa.adapter.cloud");

    /**
     * get the current deployment folder
     *
     * @return returns the deployment folder
     */
    @Override
    public File getDeploymentFolder() throws ConnectivityServiceException {
        try {
            ServerPlatformSupport platform = ServerPlatformSupportFactory.getInstance();
            String lookupPath = platform.getCommonComponentsHome();
            if (lookupPath == null) {
                return null;
            }

            // A separator is appended only when missing, so "/opt/common" and "/opt/common/" both
            // lead to "/opt/common/plugins/cloudadapter".
            if (!lookupPath.endsWith(File.separator)) {
                lookupPath = lookupPath + File.separator;
            }

            lookupPath = lookupPath + "plugins" + File.separator + "cloudadapter";
            File baseAdapterPluginDir = new File(lookupPath);
            File adapterPluginDeploymentDir = new File(baseAdapterPluginDir, ".deployment");
            // mkdirs also creates missing parents; its result is not checked, so an existing
            // folder is returned as is.
            adapterPluginDeploymentDir.mkdirs();
            return adapterPluginDeploymentDir;
        } catch (Exception e) {
            logger.log(Level.FINE, e.getMessage(), e);
            throw new ConnectivityServiceException(e.getMessage(), e);
        }
    }
}

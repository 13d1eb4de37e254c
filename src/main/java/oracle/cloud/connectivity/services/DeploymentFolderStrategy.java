package oracle.cloud.connectivity.services;

import java.io.File;

/**
 * Gives the folder that adapter deployments are kept in.
 */
public interface DeploymentFolderStrategy {

  public File getDeploymentFolder() throws ConnectivityServiceException;
}

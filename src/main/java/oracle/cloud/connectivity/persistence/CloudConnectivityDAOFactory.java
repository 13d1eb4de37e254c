package oracle.cloud.connectivity.persistence;

import java.io.File;

/**
 * Source of the four connectivity DAOs. The services build a subclass by its class name through
 * its public no-argument constructor.
 */
public abstract class CloudConnectivityDAOFactory {
  /**
   * Class name of the factory used when the service context names none.
   */
  public static final String DEFAULT_FACTORY =
    "oracle.cloud.connectivity.persistence.configfwk.ConfigFwkDAOFactory";

  /**
   * System property naming the folder that holds the stored objects and the deployment database.
   */
  public static final String DATA_DIR_PROPERTY = "connectivity.data.dir";

  public abstract AgentDefinitionDAO getAgentDefinitionDAO();

  public abstract AgentInstanceDAO getAgentInstanceDAO();

  public abstract ApplicationInstanceDAO getApplicationInstanceDAO();

  public abstract ApplicationTypeDAO getApplicationTypeDAO();

  /**
   * The data folder: the folder named by the system property connectivity.data.dir, else
   * connectivity-data under java.io.tmpdir. It is created when missing.
   */
  public static File getDataFolder() {
    String dir = System.getProperty(DATA_DIR_PROPERTY);
    File folder = dir != null ? new File(dir) :
      new File(System.getProperty("java.io.tmpdir"), "connectivity-data");
    folder.mkdirs();
    return folder;
  }
}

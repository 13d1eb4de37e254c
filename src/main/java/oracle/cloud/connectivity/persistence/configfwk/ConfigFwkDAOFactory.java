package oracle.cloud.connectivity.persistence.configfwk;

import oracle.cloud.connectivity.persistence.AgentDefinitionDAO;
import oracle.cloud.connectivity.persistence.AgentInstanceDAO;
import oracle.cloud.connectivity.persistence.ApplicationInstanceDAO;
import oracle.cloud.connectivity.persistence.ApplicationTypeDAO;
import oracle.cloud.connectivity.persistence.CloudConnectivityDAOFactory;

/**
 * The default factory: its DAOs keep every object as a JSON file in a folder of the data folder
 * (see CloudConnectivityDAOFactory.getDataFolder()), so what is stored survives a restart.
 */
public class ConfigFwkDAOFactory extends CloudConnectivityDAOFactory {

  public ConfigFwkDAOFactory() {
  }

  @Override
  public AgentDefinitionDAO getAgentDefinitionDAO() {
    return new ConfigFwkAgentDefinitionDAO();
  }

  @Override
  public AgentInstanceDAO getAgentInstanceDAO() {
    return new ConfigFwkAgentInstanceDAO();
  }

  @Override
  public ApplicationInstanceDAO getApplicationInstanceDAO() {
    return new ConfigFwkApplicationInstanceDAO();
  }

  @Override
  public ApplicationTypeDAO getApplicationTypeDAO() {
    return new ConfigFwkApplicationTypeDAO();
  }
}

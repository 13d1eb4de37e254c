package testplugin;

import java.util.Properties;

import oracle.tip.tools.ide.adapters.cloud.api.connection.CloudConnection;
import oracle.tip.tools.ide.adapters.cloud.api.connection.PingStatus;

/**
 * The connection of the test adapter: it keeps the properties it is given.
 */
public class TestConnection implements CloudConnection {

  private Properties connectionProperties = new Properties();
  public int pings;

  @Override
  public Properties getConnectionProperties() {
    return connectionProperties;
  }

  @Override
  public void setConnectionProperties(Properties connectionProperties) {
    this.connectionProperties = connectionProperties;
  }

  /** The connection's security policy. */
  @Override
  public String getAuthenticationScheme() {
    return connectionProperties.getProperty("securityPolicy");
  }

  @Override
  public PingStatus ping() {
    pings++;
    return PingStatus.SUCCESS_STATUS;
  }
}

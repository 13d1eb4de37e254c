/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.cloud.cpi.agent.transport.aq;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.common.util.CpiCommonUtils;

/**
 * Pool of connections to the agent's queue database. There is no database server here: the
 * database holds only the names and kinds of its objects (tables, sequences and queue tables),
 * kept in the file aq-objects.properties of the folder named by the system property
 * cpi.agent.data.dir (default: the folder agent-runtime under java.io.tmpdir), so they outlive a
 * restart like the rest of the program's data.
 */
public class DSPoolAQConnectionFactory {

  private static final Logger logger = Logger.getLogger(DSPoolAQConnectionFactory.class.getName());

  private static final DSPoolAQConnectionFactory instance = new DSPoolAQConnectionFactory();

  private Properties objects;

  private DSPoolAQConnectionFactory() {
  }

  public static DSPoolAQConnectionFactory getInstance() {
    return instance;
  }

  public AQConnection getConnection() {
    return new AQConnection(this);
  }

  public void releaseConnection(AQConnection connection) {
    connection.close();
  }

  /**
   * The database objects, name to kind. Callers synchronize on this factory.
   */
  Properties getObjects() throws IOException {
    if (objects == null) {
      objects = new Properties();
      File file = getObjectsFile();
      if (file.isFile()) {
        InputStream in = new FileInputStream(file);
        try {
          objects.load(in);
        } finally {
          in.close();
        }
      }
    }
    return objects;
  }

  void saveObjects() throws IOException {
    File file = getObjectsFile();
    file.getParentFile().mkdirs();
    OutputStream out = new FileOutputStream(file);
    try {
      objects.store(out, "Agent queue database objects");
    } finally {
      out.close();
    }
    logger.log(Level.FINE, "Saved {0} database objects", objects.size());
  }

  private static File getObjectsFile() {
    return new File(CpiCommonUtils.getDataFolder(), "aq-objects.properties");
  }
}

/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.tip.adapter.fw.security;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.connectivity.persistence.CloudConnectivityDAOFactory;
import oracle.tip.adapter.api.CredentialStoreFrameworkWrapper;

/**
 * The credential store: one store for the whole JVM, so every instance of this class sees the same
 * entries. It is kept in the file credentials.json of the data folder (see
 * CloudConnectivityDAOFactory.getDataFolder()), read at first use and written on each store and
 * delete. The file is a JSON object of map name to key to entries, e.g.
 * {"oracle.cloud.adapter": {"INTEGRATIONSERVICE_AGENT_APPID": {"username": "agent", "password": "secret"}}}
 */
public class CredentialStoreFrameworkWrapperImpl implements CredentialStoreFrameworkWrapper {

  private static final Logger logger = Logger.getLogger(CredentialStoreFrameworkWrapperImpl.class.getName());

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private static final String FILE_NAME = "credentials.json";

  /** Map name to key to entries; null until first use. */
  private static Map<String, Map<String, Map<String, String>>> store;

  public CredentialStoreFrameworkWrapperImpl() {
    super();
  }

  @Override
  public Map<String, String> getCSFCredentials(String map, String key) {
    synchronized (CredentialStoreFrameworkWrapperImpl.class) {
      Map<String, Map<String, String>> keys = store().get(map);
      Map<String, String> credentials = keys == null ? null : keys.get(key);
      return credentials == null ? new HashMap<String, String>() : new HashMap<String, String>(credentials);
    }
  }

  @Override
  public void storeCSFCredentials(String map, String key, Map<String, String> credentials, boolean flag) {
    synchronized (CredentialStoreFrameworkWrapperImpl.class) {
      store().computeIfAbsent(map, m -> new TreeMap<String, Map<String, String>>())
        .put(key, new TreeMap<String, String>(credentials));
      save();
    }
    logger.log(Level.FINE, "Stored credentials of key {0} in map {1}", new Object[] { key, map });
  }

  @Override
  public void deleteCSFCredentials(String map, String key) {
    synchronized (CredentialStoreFrameworkWrapperImpl.class) {
      Map<String, Map<String, String>> keys = store().get(map);
      if (keys != null && keys.remove(key) != null) {
        if (keys.isEmpty()) {
          store.remove(map);
        }
        save();
      }
    }
    logger.log(Level.FINE, "Deleted credentials of key {0} in map {1}", new Object[] { key, map });
  }

  private static Map<String, Map<String, Map<String, String>>> store() {
    if (store == null) {
      File file = file();
      try {
        store = file.isFile() ?
          MAPPER.readValue(file, new TypeReference<TreeMap<String, Map<String, Map<String, String>>>>() { }) :
          new TreeMap<String, Map<String, Map<String, String>>>();
      } catch (IOException e) {
        throw new UncheckedIOException("Unable to read the credential store " + file, e);
      }
      logger.log(Level.FINE, "Read {0} credential maps from {1}", new Object[] { store.size(), file });
    }
    return store;
  }

  private static void save() {
    File file = file();
    try {
      MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, store);
    } catch (IOException e) {
      throw new UncheckedIOException("Unable to write the credential store " + file, e);
    }
  }

  private static File file() {
    return new File(CloudConnectivityDAOFactory.getDataFolder(), FILE_NAME);
  }
}

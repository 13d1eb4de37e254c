package oracle.cloud.connectivity.persistence.configfwk;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.cloud.connectivity.persistence.CloudConnectivityDAOFactory;
import oracle.cloud.connectivity.persistence.PersistenceException;

/**
 * A folder of the data folder holding one JSON file per object, named after the object's key.
 * Objects are written and read through their fields, so an object reads back as it was written;
 * every read returns a new object.
 */
class JsonFileStore<T> {
  private static final ObjectMapper MAPPER = new ObjectMapper()
    .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
    .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private static final String SUFFIX = ".json";

  /**
   * One store per folder, shared by every DAO, so that its synchronized methods exclude each other.
   */
  private static final Map<String, JsonFileStore<?>> STORES = new HashMap<String, JsonFileStore<?>>();

  private final String name;
  private final Class<T> type;

  private JsonFileStore(String name, Class<T> type) {
    this.name = name;
    this.type = type;
  }

  /**
   * @return the store of the named folder of the data folder
   */
  @SuppressWarnings("unchecked")
  static synchronized <T> JsonFileStore<T> of(String name, Class<T> type) {
    JsonFileStore<T> store = (JsonFileStore<T>)STORES.get(name);
    if (store == null) {
      store = new JsonFileStore<T>(name, type);
      STORES.put(name, store);
    }
    return store;
  }

  /**
   * @return the object stored under the key, or null when there is none
   */
  synchronized T read(String key) throws PersistenceException {
    File file = file(key);
    return file.exists() ? read(file, key) : null;
  }

  /**
   * @return every stored object by key, in the order of the file names
   */
  synchronized Map<String, T> readAll() throws PersistenceException {
    Map<String, T> objects = new LinkedHashMap<String, T>();
    File[] files = folder().listFiles();
    Arrays.sort(files);
    for (File file : files) {
      String fileName = file.getName();
      if (fileName.endsWith(SUFFIX)) {
        String key = decode(fileName.substring(0, fileName.length() - SUFFIX.length()));
        objects.put(key, read(file, key));
      }
    }
    return objects;
  }

  /**
   * Stores the object under the key, replacing what was stored there. Only the fields of the
   * store's type are written, not those a subclass adds.
   */
  synchronized void write(String key, T object) throws PersistenceException {
    try {
      MAPPER.writerFor(type).writeValue(file(key), object);
    } catch (IOException e) {
      throw new PersistenceException(object, PersistenceException.REASON_CODE.UNKOWN,
                                     "Unable to store " + name + " " + key + ": " + e.getMessage(), e);
    }
  }

  /**
   * @return true when an object was stored under the key
   */
  synchronized boolean delete(String key) {
    return file(key).delete();
  }

  /**
   * @return the fields of the object by name, as they are written
   */
  @SuppressWarnings("unchecked")
  Map<String, Object> fields(T object) {
    return MAPPER.convertValue(object, Map.class);
  }

  private T read(File file, String key) throws PersistenceException {
    try {
      return MAPPER.readValue(file, type);
    } catch (IOException e) {
      throw new PersistenceException(key, PersistenceException.REASON_CODE.UNKOWN,
                                     "Unable to read " + name + " " + key + ": " + e.getMessage(), e);
    }
  }

  private File folder() {
    File folder = new File(CloudConnectivityDAOFactory.getDataFolder(), name);
    folder.mkdirs();
    return folder;
  }

  private File file(String key) {
    return new File(folder(), encode(key) + SUFFIX);
  }

  private static String encode(String key) {
    return URLEncoder.encode(key, StandardCharsets.UTF_8);
  }

  private static String decode(String fileName) {
    return URLDecoder.decode(fileName, StandardCharsets.UTF_8);
  }
}

package oracle.cloud.connectivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import oracle.cloud.connectivity.services.ServiceLocator;

/**
 * What a service call runs with: the user and locale of the request, the class name of the
 * persistence factory (null for the default one), an optional service locator, a logger that is
 * never null, and named objects the services hand to each other.
 */
public class ConnectivityServiceContext {

  private static final Logger LOGGER = Logger.getLogger(ConnectivityServiceContext.class.getName());

  private String currentUserID;
  private Locale currentLocale;
  private String persistenceFactory;
  private ServiceLocator serviceLocator;
  private boolean previewMode;
  private boolean adapterValidationEnabled;
  private String serviceRequest;
  private Map<String, Object> contextObjects = Collections.synchronizedMap(new HashMap<String, Object>());

  public ConnectivityServiceContext() {
  }

  public ConnectivityServiceContext(String currentUserID, Locale currentLocale) {
    this.currentUserID = currentUserID;
    this.currentLocale = currentLocale;
  }

  public ConnectivityServiceContext(String currentUserID, Locale currentLocale, String persistenceFactory) {
    this(currentUserID, currentLocale);
    this.persistenceFactory = persistenceFactory;
  }

  public String getCurrentUserID() {
    return currentUserID;
  }

  public Locale getCurrentLocale() {
    return currentLocale;
  }

  /**
   * Class name of the CloudConnectivityDAOFactory to use; null for the default.
   */
  public String getPersistenceFactory() {
    return persistenceFactory;
  }

  /**
   * When set, the services are looked up through it instead of being created locally.
   */
  public ServiceLocator getServiceLocator() {
    return serviceLocator;
  }

  public void setServiceLocator(ServiceLocator serviceLocator) {
    this.serviceLocator = serviceLocator;
  }

  public Logger getLogger() {
    return LOGGER;
  }

  /**
   * Whether adapters marked preview-only are listed.
   */
  public boolean isPreviewMode() {
    return previewMode;
  }

  public void setPreviewMode(boolean previewMode) {
    this.previewMode = previewMode;
  }

  /**
   * Whether a deployed adapter archive is scanned before it is accepted.
   */
  public boolean isAdapterValidationEnabled() {
    return adapterValidationEnabled;
  }

  public void setAdapterValidationEnabled(boolean adapterValidationEnabled) {
    this.adapterValidationEnabled = adapterValidationEnabled;
  }

  /**
   * Base URL (scheme, host and port) of the request being served, used to build links.
   */
  public String getServiceRequest() {
    return serviceRequest;
  }

  public void setServiceRequest(String serviceRequest) {
    this.serviceRequest = serviceRequest;
  }

  public Object getContextObject(String key) {
    return contextObjects.get(key);
  }

  public void setContextObject(String key, Object value) {
    contextObjects.put(key, value);
  }
}

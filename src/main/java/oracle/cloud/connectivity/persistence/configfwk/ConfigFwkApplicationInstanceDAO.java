/*
 * Persists application instances as JSON files keyed by id, while the inherited locks and audit
 * stamps are keyed by instance code. Every path that stamps or removes stamps must therefore pass
 * the instance code, not the id. Lookups by code, type and status, and the paged search, all scan
 * every file through readAll. Writes check and write inside a block synchronized on the shared
 * store, and the audit stamp follows outside it. The completion method computes a percentage from
 * the type's property definitions and writes only that value and the status back onto the stored
 * copy.
 */
package oracle.cloud.connectivity.persistence.configfwk;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.ApplicationType;
import oracle.cloud.connectivity.AuditInfo;
import oracle.cloud.connectivity.InstanceStatus;
import oracle.cloud.connectivity.NVPair;
import oracle.cloud.connectivity.SecuredAuditInfo;
import oracle.cloud.connectivity.persistence.ApplicationInstanceDAO;
import oracle.cloud.connectivity.persistence.PersistenceException;

import oracle.tip.tools.ide.adapters.cloud.api.connection.PropertyDefinition;
import oracle.tip.tools.ide.adapters.cloud.api.connection.PropertyGroup;

/**
 * Application instances kept as files of the folder applicationInstances, by id. Locks and audit
 * stamps are kept by instance code.
 */
class ConfigFwkApplicationInstanceDAO extends ConfigFwkLockableDAO implements ApplicationInstanceDAO {
  private static final String NAME = "applicationInstances";

  private final JsonFileStore<ApplicationInstance> store = JsonFileStore.of(NAME, ApplicationInstance.class);

  ConfigFwkApplicationInstanceDAO() {
    super(NAME);
  }

  @Override
  String key(String instanceCode) {
    // Lock and audit files are named after the instance code as given, with its case kept, unlike
    // the agent DAOs.
    return instanceCode;
  }

  @Override
  public ApplicationInstance getApplicationInstanceByCode(String instanceCode) throws PersistenceException {
    for (ApplicationInstance instance : store.readAll().values()) {
      // Codes are compared with case. The first match in file-name order wins, and a null code
      // never matches because stored null codes are skipped.
      if (instance.getInstanceCode() != null && instance.getInstanceCode().equals(instanceCode)) {
        return instance;
      }
    }
    return null;
  }

  @Override
  public ApplicationInstance getApplicationInstanceById(String id) throws PersistenceException {
    // The store is keyed by id, so key() is not used here; key() maps instance codes for locks and
    // audits.
    return store.read(id);
  }

  @Override
  public List<ApplicationInstance> getAllApplicationInstances() throws PersistenceException {
    return new ArrayList<ApplicationInstance>(store.readAll().values());
  }

  @Override
  public List<ApplicationInstance> getAllApplicationInstancesLiteObject() throws PersistenceException {
    List<ApplicationInstance> instances = getAllApplicationInstances();
    for (ApplicationInstance instance : instances) {
      // Each instance is a fresh copy read from its file, so emptying attachments and source
      // artifacts trims only the returned list, never the stored files.
      instance.setAttachments(new HashSet<>());
      instance.setSourceArtifacts(null);
    }
    return instances;
  }

  /**
   * Selects the instances that refer to the type by its id or by its name.
   */
  @Override
  public List<ApplicationInstance> getInstancesByApplicationType(String applicationTypeId) throws PersistenceException {
    // Looks the type up to learn its name, so an instance that names the type only through its
    // type ref is found as well. For example, with type id "t1" named "REST", an instance whose
    // applicationType is "t1" or whose applicationTypeRef is "rest" is selected. When no type has
    // this id, only the id comparison applies.
    ApplicationType type = new ConfigFwkApplicationTypeDAO().getApplicationType(applicationTypeId);
    List<ApplicationInstance> instances = new ArrayList<ApplicationInstance>();
    for (ApplicationInstance instance : store.readAll().values()) {
      if (applicationTypeId.equals(instance.getApplicationType()) ||
          (type != null && type.getName() != null && type.getName().equalsIgnoreCase(instance.getApplicationTypeRef()))) {
        instances.add(instance);
      }
    }
    return instances;
  }

  @Override
  public List<ApplicationInstance> getInstancesByStatus(String status) throws PersistenceException {
    List<ApplicationInstance> instances = new ArrayList<ApplicationInstance>();
    for (ApplicationInstance instance : store.readAll().values()) {
      // Matches the enum constant name exactly, so "configured" does not select CONFIGURED.
      // Instances without a status are skipped.
      if (instance.getStatus() != null && instance.getStatus().name().equals(status)) {
        instances.add(instance);
      }
    }
    return instances;
  }

  @Override
  public Integer getApplicationInstancesCount(String searchName,
                                              Map<String, Object> parameters) throws PersistenceException {
    // Counts the same selection that findApplicationInstancesByQuery pages through, so the result
    // is the total, not the size of one page.
    return select(searchName, parameters).size();
  }

  /**
   * Selects the instances whose display name or instance code contains searchName (any case; all
   * when it is null or empty) and whose fields have the values of the parameters (compared as
   * text), then returns maxResults of them from startIndex on (all of them from startIndex on when
   * maxResults is not positive).
   */
  @Override
  public List<ApplicationInstance> findApplicationInstancesByQuery(String searchName, int startIndex, int maxResults,
                                                                   Map<String, Object> parameters) throws PersistenceException {
    List<ApplicationInstance> selected = select(searchName, parameters);
    // Clamps the start into the range 0 to size so that subList never throws. With 7 selected,
    // startIndex 5 and maxResults 10, from is 5 and to is min(15, 7) = 7, giving two instances. A
    // startIndex of 9 gives from 7 and an empty list.
    int from = Math.min(Math.max(startIndex, 0), selected.size());
    int to = maxResults > 0 ? Math.min(from + maxResults, selected.size()) : selected.size();
    // Copies the view so that the returned list does not depend on the selection list.
    return new ArrayList<ApplicationInstance>(selected.subList(from, to));
  }

  /**
   * Gives the instance a new id when it has none. Fails when its instance code or id is taken.
   */
  @Override
  public String createApplicationInstance(ApplicationInstance instance) throws PersistenceException {
    synchronized (store) {
      // The code check scans every file. A null instance code matches no stored instance, so it
      // never conflicts here.
      if (getApplicationInstanceByCode(instance.getInstanceCode()) != null) {
        throw new PersistenceException(instance, PersistenceException.REASON_CODE.DUPLICATE,
                                       "An application instance with code " + instance.getInstanceCode() +
                                       " already exists");
      }
      if (instance.getId() == null) {
        instance.setId(UUID.randomUUID().toString());
      }
      if (store.read(instance.getId()) != null) {
        throw new PersistenceException(instance, PersistenceException.REASON_CODE.DUPLICATE,
                                       "An application instance with id " + instance.getId() + " already exists");
      }
      store.write(instance.getId(), instance);
    }
    // The audit stamp is keyed by instance code, not by the id that is returned.
    stampCreated(instance.getInstanceCode());
    return instance.getId();
  }

  /**
   * Stores the instance under a new id.
   */
  @Override
  public String cloneApplicationInstance(ApplicationInstance instance) throws PersistenceException {
    // Clearing the id makes create assign a fresh UUID. The instance code is unchanged, so the
    // clone fails as DUPLICATE if that code is already stored. The caller's id stays cleared even
    // when create fails.
    instance.setId(null);
    return createApplicationInstance(instance);
  }

  @Override
  public void deleteApplicationInstance(String id) throws PersistenceException {
    synchronized (store) {
      // Reads the instance first to learn its instance code, because the stamps to remove are
      // keyed by it. An unknown id does nothing.
      ApplicationInstance instance = store.read(id);
      if (instance != null) {
        store.delete(id);
        removeStamps(instance.getInstanceCode());
      }
    }
  }

  @Override
  public void deleteApplicationByInstanceCode(String instanceCode) throws PersistenceException {
    synchronized (store) {
      // Finds the instance by scanning for the code, then deletes its file by id.
      ApplicationInstance instance = getApplicationInstanceByCode(instanceCode);
      if (instance != null) {
        store.delete(instance.getId());
        removeStamps(instanceCode);
      }
    }
  }

  /**
   * The same as deleteApplicationByInstanceCode(instanceCode): the lock goes with the instance
   * whatever its group.
   */
  @Override
  public void deleteApplicationByInstanceCode(String instanceCode, String lockGroupId) throws PersistenceException {
    deleteApplicationByInstanceCode(instanceCode);
  }

  @Override
  public void updateApplicationInstance(ApplicationInstance instance) throws PersistenceException {
    synchronized (store) {
      // A null id fails as NOT_FOUND before any file is read.
      if (instance.getId() == null || store.read(instance.getId()) == null) {
        throw new PersistenceException(instance, PersistenceException.REASON_CODE.NOT_FOUND,
                                       "No application instance found with id " + instance.getId());
      }
      store.write(instance.getId(), instance);
    }
    // The stamp goes to the code the object carries now. If that code differs from the stored one,
    // a new audit record is created there with no creator.
    stampUpdated(instance.getInstanceCode());
  }

  /**
   * Counts the type's required properties outside the credentials group (credentials are kept in
   * the credential store, not with the instance) that the instance gives a value or an attachment.
   * Only the percentage and the status of the stored instance of the same instance code change.
   */
  @Override
  public ApplicationInstance updateApplicationInstancePercentCompletionAndStatus(ApplicationInstance instance,
                                                                                 ApplicationType type) throws PersistenceException {
    int required = 0;
    int set = 0;
    // Only required properties outside the credentials group are counted; optional ones change
    // neither count.
    for (PropertyDefinition definition : type.getConnectionInfo(instance)) {
      if (definition.isRequired() && definition.getPropertyGroup() != PropertyGroup.CREDENTIALS) {
        required++;
        if (hasValue(instance, definition.getPropertyName())) {
          set++;
        }
      }
    }
    // With no required properties the result is 100. Otherwise the share is rounded down to a
    // whole number: 2 of 3 set gives 200 / 3 = 66. Computing set * 100L as a long keeps the
    // product from overflowing int.
    BigDecimal percentage = required == 0 ? BigDecimal.valueOf(100) :
      BigDecimal.valueOf(set * 100L).divide(BigDecimal.valueOf(required), 0, RoundingMode.DOWN);
    instance.setPercentageComplete(percentage);
    // CONFIGURED only when every counted property is set, which is exactly the case in which the
    // percentage is 100.
    instance.setStatus(set == required ? InstanceStatus.CONFIGURED : InstanceStatus.INCOMPLETE);

    // The caller's object is changed first, so it already carries the new percentage and status
    // when NOT_FOUND is thrown.
    ApplicationInstance stored = getApplicationInstanceByCode(instance.getInstanceCode());
    if (stored == null) {
      throw new PersistenceException(instance, PersistenceException.REASON_CODE.NOT_FOUND,
                                     "No application instance found with code " + instance.getInstanceCode());
    }
    // Only these two fields are copied onto the stored copy; other edits in the caller's object
    // are not written.
    stored.setPercentageComplete(instance.getPercentageComplete());
    stored.setStatus(instance.getStatus());
    // Goes through updateApplicationInstance so that the last-updated stamp is set as well.
    updateApplicationInstance(stored);
    // Gives the caller's object the stored id, which it may not have had.
    instance.setId(stored.getId());
    return instance;
  }

  @Override
  public boolean hasApplicationInstances() throws PersistenceException {
    return !store.readAll().isEmpty();
  }

  /**
   * @return the audit stamps with the lock of the instance, or null when it is not stored
   */
  @Override
  public SecuredAuditInfo getSecuredAuditInfo(String instanceCode) throws PersistenceException {
    // No audit record is taken to mean the instance is not stored. The lock is attached as read
    // and may be null.
    AuditInfo auditInfo = getAuditInfo(instanceCode);
    if (auditInfo == null) {
      return null;
    }
    SecuredAuditInfo securedAuditInfo = new SecuredAuditInfo();
    securedAuditInfo.setCreatedBy(auditInfo.getCreatedBy());
    securedAuditInfo.setCreatedDate(auditInfo.getCreatedDate());
    securedAuditInfo.setLastUpdatedBy(auditInfo.getLastUpdatedBy());
    securedAuditInfo.setLastUpdatedDate(auditInfo.getLastUpdatedDate());
    securedAuditInfo.setLockInfo(getLockInfo(instanceCode));
    return securedAuditInfo;
  }

  private List<ApplicationInstance> select(String searchName, Map<String, Object> parameters) throws PersistenceException {
    // Only the search text is lower-cased here; contains() lower-cases each value, so matching
    // ignores case. A null name becomes empty, and contains() treats an empty search as matching
    // everything.
    String search = searchName != null ? searchName.toLowerCase() : "";
    List<ApplicationInstance> selected = new ArrayList<ApplicationInstance>();
    for (ApplicationInstance instance : store.readAll().values()) {
      // The name filter runs first, so the field map is built only for instances that pass it.
      if (contains(instance.getDisplayName(), search) || contains(instance.getInstanceCode(), search)) {
        if (matches(instance, parameters)) {
          selected.add(instance);
        }
      }
    }
    return selected;
  }

  private static boolean contains(String value, String search) {
    return search.isEmpty() || (value != null && value.toLowerCase().contains(search));
  }

  private boolean matches(ApplicationInstance instance, Map<String, Object> parameters) {
    if (parameters == null || parameters.isEmpty()) {
      return true;
    }
    // Converting through the store's mapper gives the fields as they are written to the file, so
    // parameter keys must be field names.
    Map<String, Object> fields = store.fields(instance);
    for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
      // Both sides are compared as text: a parameter value of 5 matches a stored 5 or "5". A null
      // parameter matches a missing or null field, since both become "null".
      if (!String.valueOf(parameter.getValue()).equals(String.valueOf(fields.get(parameter.getKey())))) {
        return false;
      }
    }
    return true;
  }

  private static boolean hasValue(ApplicationInstance instance, String propertyName) {
    // An attachment counts as a value even when no pair names the property.
    if (instance.hasAttachmentForProperty(propertyName)) {
      return true;
    }
    if (instance.getConnectionProperty() != null) {
      for (NVPair pair : instance.getConnectionProperty()) {
        if (pair.getName() != null && pair.getName().equals(propertyName)) {
          // Only the first pair with this name decides. A map pair counts as set, and a text pair
          // counts only when its value is non-empty.
          return pair.isMap() || (pair.getStringValue() != null && !pair.getStringValue().isEmpty());
        }
      }
    }
    return false;
  }
}

/*
 * Checks the connection service layer called directly rather than over HTTP. Services come from a
 * factory built on a user and locale context, so the user named decides whom audit and lock
 * records name. Connections are created with basic auth properties: the stored connection keeps
 * only a csfkey, the hash of its code, while the password goes to the credential store under that
 * key and a normal find merges it back. Each test builds its code from System.nanoTime() so it
 * does not collide with connections other tests leave in the same store.
 */
package oracle.cloud.connectivity.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.Attachment;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.NVPair;
import oracle.cloud.connectivity.SecurityPolicy;
import oracle.cloud.connectivity.TestServer;
import oracle.cloud.connectivity.persistence.CloudConnectivityDAOFactory;
import oracle.cloud.connectivity.persistence.PersistenceException;
import oracle.tip.adapter.api.CredentialStoreFrameworkWrapper;
import oracle.tip.adapter.fw.security.CredentialStoreFrameworkWrapperImpl;

import org.junit.BeforeClass;
import org.junit.Test;

/** Connections through the service layer, as other programs call it. */
public class ConnectionServiceTest {

  /**
   * The server is started once for the class, before any service call.
   */
  @BeforeClass
  public static void start() throws Exception {
    TestServer.start();
  }

  /**
   * A new factory is built for each call, so the user passed here is the one the returned service
   * acts as; the audit and lock tests switch between "alice" and "bob" this way.
   */
  static ApplicationInstancesService connections(String user) throws Exception {
    return new ConnectivityServiceFactory(new ConnectivityServiceContext(user, Locale.US)).getApplicationInstanceService();
  }

  static ApplicationInstance newConnection(String code) {
    ApplicationInstance instance = new ApplicationInstance();
    instance.setInstanceCode(code);
    instance.setDisplayName(code);
    instance.setApplicationTypeRef("testadapter");
    instance.setSecurityPolicy(SecurityPolicy.BASIC_AUTH);
    instance.setConnectionProperty(new ArrayList<NVPair>());
    instance.getConnectionProperty().add(new NVPair("url", "http://localhost/" + code));
    instance.getConnectionProperty().add(new NVPair("username", "jdoe"));
    instance.getConnectionProperty().add(new NVPair("password", "secret-" + code));
    return instance;
  }

  /** The value of the connection's property, null when it has none of that name. */
  public static String value(ApplicationInstance instance, String name) {
    // Scans in list order and returns the first pair with the name, so with duplicate names the
    // earliest wins.
    for (NVPair pair : instance.getConnectionProperty()) {
      if (pair.getName().equals(name)) {
        return pair.getStringValue();
      }
    }
    return null;
  }

  /** Create, find by code and id, update, clone, audit and delete; secrets live in the credential store. */
  @Test
  public void createFindUpdateCloneDelete() throws Exception {
    ApplicationInstancesService service = connections("alice");
    String code = "CONN_" + System.nanoTime();
    ApplicationInstance created = newConnection(code);
    created.addAttachment(new Attachment("wsdl", "service.wsdl", "<definitions/>".getBytes(StandardCharsets.UTF_8)));
    // The "wsdl" property is added with no value; after the find below it reads "service.wsdl",
    // the file name of the attachment bound to it.
    created.getConnectionProperty().add(new NVPair("wsdl", null));
    String id = service.createApplicationInstance(created);

    // the stored connection keeps no secret, only the key of its credential store entry
    ApplicationInstance stored = service.findApplicationInstanceByInstanceCode(code, true);
    assertNull(value(stored, "password"));
    assertEquals(ServiceUtils.hashKey(code), value(stored, "csfkey"));
    // The secret is read straight from the credential store, under map "oracle.cloud.adapter" and
    // the hashed code as key.
    Properties secrets = new ConnectivityServiceFactory(new ConnectivityServiceContext("alice", Locale.US))
      .getCredentialStoreService().getCredentials("oracle.cloud.adapter", ServiceUtils.hashKey(code), SecurityPolicy.BASIC_AUTH);
    assertEquals("secret-" + code, secrets.getProperty("password"));

    // a find merges the secrets back; the attachment and its property come back with the connection
    ApplicationInstance found = service.findApplicationInstanceById(id);
    assertEquals(code, found.getInstanceCode());
    assertEquals("secret-" + code, value(found, "password"));
    assertEquals("service.wsdl", value(found, "wsdl"));
    assertEquals("<definitions/>", found.findAttachmentForProperty("wsdl").getDecodedContent());
    assertEquals("alice", service.getInstanceAuditInfo(code).getCreatedBy());

    // bob updates it: the new values are kept and the audit names him
    ApplicationInstance changed = service.findApplicationInstanceByInstanceCode(code);
    // Removing by an NVPair built from the name alone must drop the stored pair of that name;
    // otherwise the old url would stay first in the list and value would return it.
    changed.getConnectionProperty().remove(new NVPair("url"));
    changed.getConnectionProperty().add(new NVPair("url", "http://localhost/changed"));
    changed.getConnectionProperty().remove(new NVPair("password"));
    changed.getConnectionProperty().add(new NVPair("password", "new-secret"));
    // The update is made through a service acting as bob, while alice remains the creator in the
    // audit record.
    connections("bob").updateApplicationInstance(changed);
    ApplicationInstance updated = service.findApplicationInstanceByInstanceCode(code);
    assertEquals("http://localhost/changed", value(updated, "url"));
    assertEquals("new-secret", value(updated, "password"));
    assertEquals("alice", service.getInstanceAuditInfo(code).getCreatedBy());
    assertEquals("bob", service.getInstanceAuditInfo(code).getLastUpdatedBy());

    // a clone is a second connection with its own code, id and secrets; the source keeps its own
    ApplicationInstance copy = service.findApplicationInstanceByInstanceCode(code);
    String cloneCode = code + "_COPY";
    // Changing only the code of a found connection and cloning it gives a new id and a csfkey
    // derived from the new code, while the source keeps "new-secret".
    copy.setInstanceCode(cloneCode);
    copy.getConnectionProperty().remove(new NVPair("password"));
    copy.getConnectionProperty().add(new NVPair("password", "clone-secret"));
    String cloneId = service.cloneApplicationInstance(copy);
    assertNotEquals(id, cloneId);
    assertEquals("clone-secret", value(service.findApplicationInstanceByInstanceCode(cloneCode), "password"));
    assertEquals(ServiceUtils.hashKey(cloneCode), value(service.findApplicationInstanceByInstanceCode(cloneCode, true), "csfkey"));
    assertEquals("new-secret", value(service.findApplicationInstanceByInstanceCode(code), "password"));

    // a delete drops the connection and its secrets, and leaves the clone
    service.deleteApplicationInstanceByCode(code);
    assertNull(service.findApplicationInstanceByInstanceCode(code));
    assertNull(service.findApplicationInstanceById(id));
    // A fresh credential store service returns null for the deleted connection's key, so the
    // delete also removed the secret.
    assertNull(new CredentialStoreServiceImpl().getCredentials("oracle.cloud.adapter", ServiceUtils.hashKey(code),
                                                               SecurityPolicy.BASIC_AUTH));
    assertEquals(cloneId, service.findApplicationInstanceByInstanceCode(cloneCode).getId());
  }

  /** A connection's secrets outlive a restart: a fresh credential store reads them from its file. */
  @Test
  public void secretsOutliveARestart() throws Exception {
    String code = "KEPT_" + System.nanoTime();
    connections("alice").createApplicationInstance(newConnection(code));
    // Matching by prefix also catches nested classes of the store class, whose names start with
    // the same name plus "$".
    String name = CredentialStoreFrameworkWrapperImpl.class.getName();
    // Defines the store class anew from its class file in a child loader while all other classes
    // come from the parent. The new class has fresh static state, as after a restart, so the
    // secret it finds must come from the store's file.
    ClassLoader restarted = new ClassLoader(ConnectionServiceTest.class.getClassLoader()) {
      @Override
      protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
        if (!className.startsWith(name)) {
          return super.loadClass(className, resolve);
        }
        try (InputStream in = getParent().getResourceAsStream(className.replace('.', '/') + ".class")) {
          byte[] bytes = in.readAllBytes();
          return defineClass(className, bytes, 0, bytes.length);
        } catch (IOException e) {
          throw new ClassNotFoundException(className, e);
        }
      }
    };
    // The cast works because the interface is loaded by the parent and shared by both copies of
    // the class.
    CredentialStoreFrameworkWrapper store =
      (CredentialStoreFrameworkWrapper)restarted.loadClass(name).getConstructor().newInstance();
    assertEquals("secret-" + code, store.getCSFCredentials("oracle.cloud.adapter", ServiceUtils.hashKey(code)).get("password"));
  }

  /** A service built on a DAO factory keeps the secrets in the credential store as well. */
  @Test
  public void serviceOnADaoFactoryKeepsSecrets() throws Exception {
    // The context is put on the holder first, as this service is built without a context object.
    ConnectivityServiceContextHolder.setContext(new ConnectivityServiceContext("alice", Locale.US));
    // DEFAULT_FACTORY is a class name, instantiated reflectively through its no-argument
    // constructor.
    ApplicationInstancesService service = new ApplicationInstancesServiceImpl((CloudConnectivityDAOFactory)
      Class.forName(CloudConnectivityDAOFactory.DEFAULT_FACTORY).getConstructor().newInstance());
    String code = "DAO_" + System.nanoTime();
    service.createApplicationInstance(newConnection(code));
    assertEquals("secret-" + code, value(service.findApplicationInstanceByInstanceCode(code), "password"));
  }

  /** A second connection with a taken code is refused. */
  @Test
  public void duplicateCodeIsRefused() throws Exception {
    ApplicationInstancesService service = connections("alice");
    String code = "DUP_" + System.nanoTime();
    service.createApplicationInstance(newConnection(code));
    try {
      // The second create with the same code must throw a PersistenceException with reason
      // DUPLICATE; reaching fail means it did not.
      service.createApplicationInstance(newConnection(code));
      fail("a second connection with code " + code + " was created");
    } catch (PersistenceException e) {
      assertEquals(PersistenceException.REASON_CODE.DUPLICATE, e.getReasonCode());
    }
  }

  /** A connection locked by one user cannot be locked by another until it is unlocked. */
  @Test
  public void lockByAnotherUser() throws Exception {
    String code = "LOCK_" + System.nanoTime();
    connections("alice").createApplicationInstance(newConnection(code));
    connections("alice").lockInstance(code);
    // Locking a second time by the user who holds the lock does not throw.
    connections("alice").lockInstance(code);
    ApplicationInstancesService bob = connections("bob");
    assertTrue(bob.isInstanceLocked(code));
    assertEquals("alice", bob.getInstanceLockedBy(code));
    try {
      // A lock by another user while alice holds it must throw with reason LOCKED.
      bob.lockInstance(code);
      fail("bob took alice's lock");
    } catch (PersistenceException e) {
      assertEquals(PersistenceException.REASON_CODE.LOCKED, e.getReasonCode());
    }
    connections("alice").unlockInstance(code);
    assertFalse(bob.isInstanceLocked(code));
    // After alice unlocks, bob can take the lock and the lock info names him.
    bob.lockInstance(code);
    assertEquals("bob", connections("alice").getInstanceLockInfo(code).getLockedBy());
  }
}

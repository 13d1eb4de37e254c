/*
 * Deploys an adapter archive through the deployment manager the running program uses, then reads
 * it back through a persistence unit built anew over the same H2 file, so the checks see what
 * reached the database and not the manager's own session. A redeployment and an undeployment are
 * then checked against the dependency table by native SQL. The class setup starts the test server
 * to fix the data folder before newUnit builds its path from it.
 */
package oracle.cloud.connectivity.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import oracle.cloud.adapter.common.deployment.AdapterArtifactDeploymentManager;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.TestServer;
import oracle.cloud.connectivity.persistence.jpa.AdapterDeploymentDAOImpl;
import oracle.cloud.connectivity.persistence.jpa.AdapterDeploymentPersistenceManager;
import oracle.cloud.connectivity.persistence.jpa.AdapterDeploymentPersistenceManagerFactory;
import oracle.cloud.connectivity.services.AdapterDeployment;
import oracle.cloud.connectivity.services.CloudAdapterDeploymentManager;
import oracle.cloud.connectivity.services.CloudAdapterDeploymentManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The adapter deployment store (JPA, an H2 database in the data folder), through the deployment
 * manager the program uses. Reads go through a persistence unit built anew over the same folder.
 */
public class AdapterDeploymentStoreTest {

  @BeforeClass
  public static void dataFolder() throws Exception {
    // One data folder for the whole test JVM: the one the running program uses.
    TestServer.start();
  }

  /** A deployed archive reads back from a new store; a redeployment replaces its libraries, an undeployment deletes them. */
  @Test
  public void deploymentReadsBackAndTakesItsLibrariesAlong() throws Exception {
    // Dropping every character outside a-f leaves a fresh name of lowercase letters, so runs never
    // meet each other's rows.
    String name = "storetest" + UUID.randomUUID().toString().replaceAll("[^a-f]", "");
    // The user given here is what getDeployedBy must return below.
    ConnectivityServiceContext context = new ConnectivityServiceContext("carol", Locale.US);
    ConnectivityServiceContextHolder.setContext(context);
    AdapterArtifactDeploymentManager manager =
      new CloudAdapterDeploymentManagerFactory().getAdapterDeploymentManager(context);
    // One library in the archive, so one dependency row is expected.
    byte[] archive = archive(name, "META-INF/lib/one.jar");
    AdapterDeployment deployment = manager.deployArtifact(archive, name + ".jar", false);

    EntityManagerFactory unit = newUnit();
    try {
      EntityManager em = unit.createEntityManager();
      AdapterDeploymentPersistenceManager store =
        new AdapterDeploymentPersistenceManagerFactory().createNonJTAPersistenceManager(em);
      // A version the archive does not declare, and a name never deployed, both find nothing.
      AdapterDeploymentDAOImpl stored = store.findActiveDeployment(name);
      assertArrayEquals(archive, stored.getArtifactData());
      assertEquals("2.0", stored.getVersion());
      assertEquals("carol", stored.getDeployedBy());
      assertEquals(deployment.getSignature(), stored.getSignature());
      assertEquals(1, stored.getDependencies().size());
      assertNull(store.findAdapterByVersion(name, "9.9"));
      assertNull(store.findActiveDeployment("no" + name));

      // Same name, another library: the count staying at 1 shows the old row was replaced, not
      // kept beside the new one.
      manager.deployArtifact(archive(name, "META-INF/lib/two.jar"), name + ".jar", false);
      assertEquals(1, dependencyRows(em, stored.getId()));

      // The id read before undeploying still names the deleted rows.
      new CloudAdapterDeploymentManager().undeployArtifact(name, null);
      assertNull(store.findActiveDeployment(name));
      assertEquals(0, dependencyRows(em, stored.getId()));
    } finally {
      // Closing the unit in finally keeps a failed assertion from leaving its session open.
      unit.close();
    }
  }

  /** The deployment unit over the data folder's database, a session of its own with no shared cache. */
  private static EntityManagerFactory newUnit() {
    // A random session name keeps this unit from joining the program's session; no shared cache
    // makes each find go to the database; no DDL leaves the program's schema untouched.
    Map<String, String> properties = new HashMap<String, String>();
    File database = new File(CloudConnectivityDAOFactory.getDataFolder(), "adapter-deployments");
    properties.put("javax.persistence.jdbc.url", "jdbc:h2:file:" + database.getAbsolutePath());
    properties.put("eclipselink.session-name", "store-test-" + UUID.randomUUID());
    properties.put("eclipselink.cache.shared.default", "false");
    properties.put("eclipselink.ddl-generation", "none");
    return Persistence.createEntityManagerFactory(AdapterDeploymentPersistenceManagerFactory.PERSISTENCE_UNIT,
                                                  properties);
  }

  private static long dependencyRows(EntityManager em, Long deploymentId) {
    // COUNT(*) comes back as whatever numeric type the driver picks, so it is read through Number.
    return ((Number)em.createNativeQuery("SELECT COUNT(*) FROM ADAPTER_DEPLOYMENT_DEPENDENCY WHERE DEPLOYMENT_ID = ?1")
      .setParameter(1, deploymentId).getSingleResult()).longValue();
  }

  /** An adapter archive: its cloud-adapter.xml, one class and one library jar. */
  private byte[] archive(String name, String library) throws IOException {
    String xml = "<cloud-adapter><adapterName>" + name + "</adapterName><displayName>Store test</displayName>"
      + "<pluginVersion>2.0</pluginVersion></cloud-adapter>";
    // The test's own compiled class goes into the archive as its one class.
    String classFile = getClass().getName().replace('.', '/') + ".class";
    byte[] classBytes;
    try (InputStream in = getClass().getClassLoader().getResourceAsStream(classFile)) {
      classBytes = in.readAllBytes();
    }
    // The library jar holds its own entry name as text, so one.jar and two.jar differ in content.
    byte[] jar = TestServer.zip("lib.txt", library.getBytes(StandardCharsets.UTF_8));
    return TestServer.zip("META-INF/cloud-adapter.xml", xml.getBytes(StandardCharsets.UTF_8), classFile, classBytes,
                          library, jar);
  }
}

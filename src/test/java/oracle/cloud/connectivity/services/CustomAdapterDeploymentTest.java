/*
 * Checks deploying custom adapters offered by the agent of a group. Setup writes adapter jars,
 * each holding a cloud-adapter.xml descriptor, into a temporary directory named by a system
 * property, and creates an agent definition whose id is the group. Each test then deploys through
 * AdapterDeploymentService and checks the result in the application types service, the
 * registration service and the deployment list. The nested resource bundles supply the labels of
 * one adapter in two languages.
 */
package oracle.cloud.connectivity.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.UUID;

import oracle.cloud.connectivity.AgentDefinition;
import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.InstallSource;
import oracle.cloud.connectivity.TestServer;
import oracle.cloud.connectivity.services.util.NLSUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/** A custom adapter that the agent of a group offers is deployed and registered here, then undeployed. */
public class CustomAdapterDeploymentTest {

  /**
   * Random group id shared by all tests of the class, set once in start.
   */
  private static String group;

  /**
   * Directory of the agent's adapter jars; tests add or rewrite jars in it.
   */
  private static File dir;

  @BeforeClass
  public static void start() throws Exception {
    TestServer.start();
    dir = Files.createTempDirectory("agent-adapters").toFile();
    // The property is set before any deploy call, so deployments can read the jars in this
    // directory.
    System.setProperty("cpi.agent.adapters.dir", dir.getPath());
    writeAdapterJar("customone", "2", "");
    writeAdapterJar("customtwo", "2", "");
    // "CUSTOM" plus the first ten hex digits of a random UUID without dashes, upper-cased, e.g.
    // "CUSTOM1A2B3C4D5E".
    group = "CUSTOM" + UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase();
    AgentDefinition definition = new AgentDefinition();
    definition.setId(group);
    definition.setName("Custom adapters");
    // The group's agent definition is created here so every deployAdapter call can name the group.
    ActivationServiceTest.services().getAgentDefinitionService().createAgentDefinition(definition);
  }

  /** The agent's archive of a custom adapter: its descriptor, whose design time is the test plug-in's factory. */
  private static void writeAdapterJar(String name, String version, String more) throws Exception {
    // The descriptor is built by concatenation with no escaping, so its values must be XML-safe.
    // more is spliced inside the root element after the factory class and is empty for plain
    // adapters.
    String xml = "<cloud-adapter><adapterName>" + name + "</adapterName><displayName>Custom " + name +
      "</displayName><pluginVersion>" + version + "</pluginVersion><adapterFactoryClassName>testplugin.TestAdapterFactory" +
      "</adapterFactoryClassName>" + more + "</cloud-adapter>";
    // Each jar holds the single entry META-INF/cloud-adapter.xml; writing a jar of the same name
    // replaces the previous one, which is how a new version is offered.
    Files.write(new File(dir, name + ".jar").toPath(), TestServer.zip("META-INF/cloud-adapter.xml", xml.getBytes(StandardCharsets.UTF_8)));
  }

  /** The labels of the adapter "nlsone", in English and French. */
  public static class Labels extends ListResourceBundle {
    protected Object[][] getContents() {
      return new Object[][] { { "title", "Sales" }, { "url", "Address" } };
    }
  }

  /**
   * ResourceBundle finds this class for Locale.FRENCH through its "_fr" suffix on the base name of
   * Labels.
   */
  public static class Labels_fr extends ListResourceBundle {
    protected Object[][] getContents() {
      return new Object[][] { { "title", "Ventes" }, { "url", "Adresse" } };
    }
  }

  private static ApplicationTypesService types(Locale locale) throws Exception {
    return new ConnectivityServiceFactory(new ConnectivityServiceContext("alice", locale)).getApplicationTypesService();
  }

  /** A custom adapter's labels are in the caller's language, also once a new version of it is deployed. */
  @Test
  public void labelsAreInTheCallersLanguage() throws Exception {
    // The description and the url property's display name are ${nls.key} placeholders filled from
    // the bundle named in resourceBundle. getName gives the binary name with "$" for the nested
    // class, the form ResourceBundle looks up.
    String nls = "<description>${nls.title}</description><resourceBundle>" + Labels.class.getName() + "</resourceBundle>" +
      "<propertyDefinition><propertyName>url</propertyName><displayName>${nls.url}</displayName>" +
      "<propertyType>URL</propertyType></propertyDefinition>";
    writeAdapterJar("nlsone", "1", nls);
    AdapterDeploymentService service = ActivationServiceTest.services().getAdapterDeploymentService();
    service.deployAdapter("nlsone", group);
    // NLSUtil.getLabel takes no locale argument; the locale set on the context holder picks the
    // language, so it is switched before each call.
    ConnectivityServiceContextHolder.setContext(new ConnectivityServiceContext("alice", Locale.FRENCH));
    assertEquals("Adresse", NLSUtil.getLabel("nlsone", "url"));
    ConnectivityServiceContextHolder.setContext(new ConnectivityServiceContext("alice", Locale.US));
    assertEquals("Address", NLSUtil.getLabel("nlsone", "url"));

    assertEquals("Sales", types(Locale.US).findApplicationTypeByName("nlsone").getDescription());
    assertEquals("Ventes", types(Locale.FRENCH).findApplicationTypeByName("nlsone").getDescription());
    // Version 2 of the same adapter is written and deployed; its descriptions must still follow
    // the caller's locale.
    writeAdapterJar("nlsone", "2", nls);
    service.deployAdapter("nlsone", group);
    assertEquals("Sales", types(Locale.US).findApplicationTypeByName("nlsone").getDescription());
    assertEquals("Ventes", types(Locale.FRENCH).findApplicationTypeByName("nlsone").getDescription());
    // Undeploying at the end keeps "nlsone" from outlasting this test.
    service.undeployAdapter("nlsone");
  }

  /** Deployed from the agent, the adapter is stored and registered as a private type; undeployed, both are gone. */
  @Test
  public void deploysAndUndeploysTheCustomAdapterOfAnAgentGroup() throws Exception {
    ConnectivityServiceFactory factory = ActivationServiceTest.services();
    AdapterDeploymentService service = factory.getAdapterDeploymentService();

    AdapterDeployment deployed = service.deployAdapter("customone", group);
    assertEquals("customone", deployed.getAdapterID());
    // The registration status is a string, compared with the enum constant's name.
    assertEquals(AdapterRegistrationService.REGISTRATION_STATUS.REGISTERED.toString(), deployed.getRegistrationStatus());
    assertEquals(InstallSource.PRIVATE, factory.getApplicationTypesService().findApplicationTypeByName("customone").getInstallSource());
    assertNotNull(factory.getAdapterRegistrationService().findAdapterFactoryByPluginID("customone"));
    // contains relies on how AdapterDeployment defines equality for the deployment just returned.
    assertTrue(service.listDeployments("customone").contains(deployed));

    AdapterDeployment undeployed = service.undeployAdapter("customone");
    assertEquals(AdapterDeployment.DEPLOYMENT_STATE.UNDEPLOYED.toString(), undeployed.getDeploymentStatus());
    assertNull(factory.getApplicationTypesService().findApplicationTypeByName("customone"));
    assertNull(factory.getAdapterRegistrationService().findAdapterFactoryByApplicationName("customone"));
    assertTrue(service.listDeployments("customone").isEmpty());
    // A second undeploy of the same adapter returns null rather than throwing.
    assertNull(service.undeployAdapter("customone"));
  }

  /** A plugin the agent does not have is not deployed; an adapter that a connection uses is not undeployed. */
  @Test
  public void refusesAnUnknownPluginAndUndeployingAnAdapterInUse() throws Exception {
    ConnectivityServiceFactory factory = ActivationServiceTest.services();
    AdapterDeploymentService service = factory.getAdapterDeploymentService();
    try {
      // No jar named "nosuchplugin" was written, so the deploy must throw and no type may be
      // registered.
      service.deployAdapter("nosuchplugin", group);
      fail("deployed a plugin the agent does not have");
    } catch (ConnectivityServiceException expected) {
    }
    assertNull(factory.getApplicationTypesService().findApplicationTypeByName("nosuchplugin"));

    service.deployAdapter("customtwo", group);
    String code = "CUSTOM_" + System.nanoTime();
    ApplicationInstance instance = ConnectionServiceTest.newConnection(code);
    // The connection from newConnection is of type "testadapter"; this switches it to the custom
    // adapter so the adapter counts as in use.
    instance.setApplicationTypeRef("customtwo");
    factory.getApplicationInstanceService().createApplicationInstance(instance);
    try {
      service.undeployAdapter("customtwo");
      fail("undeployed an adapter in use");
    } catch (ConnectivityServiceException e) {
      // Besides the exception type, the message must name the cause; the type stays registered.
      assertTrue(e.getMessage(), e.getMessage().contains("connections exist for this adapter"));
    }
    assertNotNull(factory.getApplicationTypesService().findApplicationTypeByName("customtwo"));
    // Once its last connection is deleted, the adapter can be undeployed and its type disappears.
    factory.getApplicationInstanceService().deleteApplicationInstanceByCode(code);
    service.undeployAdapter("customtwo");
    assertNull(factory.getApplicationTypesService().findApplicationTypeByName("customtwo"));
  }
}

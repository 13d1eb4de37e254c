package oracle.cloud.connectivity.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import oracle.cloud.connectivity.AgentDefinition;
import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.InstallSource;
import oracle.cloud.connectivity.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 20: a custom adapter that the agent of a group offers is deployed and registered here, then undeployed. */
public class CustomAdapterDeploymentTest {

  private static String group;

  @BeforeClass
  public static void start() throws Exception {
    TestServer.start();
    File dir = Files.createTempDirectory("agent-adapters").toFile();
    System.setProperty("cpi.agent.adapters.dir", dir.getPath());
    writeAdapterJar(new File(dir, "customone.jar"), "customone");
    writeAdapterJar(new File(dir, "customtwo.jar"), "customtwo");
    group = "CUSTOM" + UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase();
    AgentDefinition definition = new AgentDefinition();
    definition.setId(group);
    definition.setName("Custom adapters");
    ActivationServiceTest.services().getAgentDefinitionService().createAgentDefinition(definition);
  }

  /** The agent's archive of a custom adapter: its descriptor, whose design time is the test plug-in's factory. */
  private static void writeAdapterJar(File jar, String name) throws Exception {
    String xml = "<cloud-adapter><adapterName>" + name + "</adapterName><displayName>Custom " + name +
      "</displayName><pluginVersion>2</pluginVersion><adapterFactoryClassName>testplugin.TestAdapterFactory" +
      "</adapterFactoryClassName></cloud-adapter>";
    Files.write(jar.toPath(), TestServer.zip("META-INF/cloud-adapter.xml", xml.getBytes(StandardCharsets.UTF_8)));
  }

  /** Deployed from the agent, the adapter is stored and registered as a private type; undeployed, both are gone. */
  @Test
  public void deploysAndUndeploysTheCustomAdapterOfAnAgentGroup() throws Exception {
    ConnectivityServiceFactory factory = ActivationServiceTest.services();
    AdapterDeploymentService service = factory.getAdapterDeploymentService();

    AdapterDeployment deployed = service.deployAdapter("customone", group);
    assertEquals("customone", deployed.getAdapterID());
    assertEquals(AdapterRegistrationService.REGISTRATION_STATUS.REGISTERED.toString(), deployed.getRegistrationStatus());
    assertEquals(InstallSource.PRIVATE, factory.getApplicationTypesService().findApplicationTypeByName("customone").getInstallSource());
    assertNotNull(factory.getAdapterRegistrationService().findAdapterFactoryByPluginID("customone"));
    assertTrue(service.listDeployments("customone").contains(deployed));

    AdapterDeployment undeployed = service.undeployAdapter("customone");
    assertEquals(AdapterDeployment.DEPLOYMENT_STATE.UNDEPLOYED.toString(), undeployed.getDeploymentStatus());
    assertNull(factory.getApplicationTypesService().findApplicationTypeByName("customone"));
    assertTrue(service.listDeployments("customone").isEmpty());
    assertNull(service.undeployAdapter("customone"));
  }

  /** A plugin the agent does not have is not deployed; an adapter that a connection uses is not undeployed. */
  @Test
  public void refusesAnUnknownPluginAndUndeployingAnAdapterInUse() throws Exception {
    ConnectivityServiceFactory factory = ActivationServiceTest.services();
    AdapterDeploymentService service = factory.getAdapterDeploymentService();
    try {
      service.deployAdapter("nosuchplugin", group);
      fail("deployed a plugin the agent does not have");
    } catch (ConnectivityServiceException expected) {
    }
    assertNull(factory.getApplicationTypesService().findApplicationTypeByName("nosuchplugin"));

    service.deployAdapter("customtwo", group);
    String code = "CUSTOM_" + System.nanoTime();
    ApplicationInstance instance = ConnectionServiceTest.newConnection(code);
    instance.setApplicationTypeRef("customtwo");
    factory.getApplicationInstanceService().createApplicationInstance(instance);
    try {
      service.undeployAdapter("customtwo");
      fail("undeployed an adapter in use");
    } catch (ConnectivityServiceException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("connections exist for this adapter"));
    }
    assertNotNull(factory.getApplicationTypesService().findApplicationTypeByName("customtwo"));
    factory.getApplicationInstanceService().deleteApplicationInstanceByCode(code);
    service.undeployAdapter("customtwo");
    assertNull(factory.getApplicationTypesService().findApplicationTypeByName("customtwo"));
  }
}

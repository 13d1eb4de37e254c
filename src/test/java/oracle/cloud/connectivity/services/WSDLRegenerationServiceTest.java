/*
 * Tests WSDL regeneration for flow endpoints through the registered test adapter. That adapter's
 * factory exposes the last adapter and its generator, so the test can inspect what the generator
 * was given. ActivationServiceTest.writeEndpoint writes each endpoint into a temporary folder as a
 * WSDL file with Ref.jca beside it. The artifact form wraps both files as REQUEST artifacts, while
 * the file form passes the files themselves. The failure cases are an adapter without the
 * regeneration feature, an endpoint with no WSDL artifact, and an adapter type that is not
 * registered.
 */
package oracle.cloud.connectivity.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.TestServer;
import oracle.cloud.connectivity.services.util.ArtifactsRegenerationUtil;
import oracle.tip.tools.adapters.cloud.api.CloudAdapterArtifact;
import oracle.tip.tools.adapters.cloud.api.CloudAdapterArtifacts;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testplugin.TestAdapterFactory;
import testplugin.TestGenerator;

/** The integration WSDL of a flow endpoint is generated anew from its saved WSDL and JCA. */
public class WSDLRegenerationServiceTest {

  /**
   * JUnit gives each test a fresh temporary folder and deletes it afterwards, so each test's
   * endpoint files stay apart.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void start() throws Exception {
    TestServer.start();
  }

  /**
   * Builds a connection as ConnectionServiceTest does, then points it at the given adapter type.
   * The adapter name, not the code, decides which plug-in regenerates.
   */
  private static ApplicationInstance connection(String code, String adapter) throws Exception {
    ApplicationInstance instance = ConnectionServiceTest.newConnection(code);
    instance.setApplicationTypeRef(adapter);
    return instance;
  }

  /**
   * Wraps the written endpoint in a CloudAdapterArtifacts named Ref. The JCA artifact is always
   * present, the WSDL only when withWSDL is true, and the third list is empty. The refusal test
   * passes false to reach the case without a saved WSDL.
   */
  private CloudAdapterArtifacts endpoint(boolean withWSDL) throws Exception {
    File wsdl = ActivationServiceTest.writeEndpoint(tmp.newFolder());
    List<CloudAdapterArtifact> jcaList = new ArrayList<CloudAdapterArtifact>();
    List<CloudAdapterArtifact> wsdlList = new ArrayList<CloudAdapterArtifact>();
    // The JCA file is found by name beside the WSDL, so this relies on writeEndpoint writing
    // Ref.jca into the same folder.
    ArtifactsRegenerationUtil.addToArtifactList(jcaList, "REQUEST", "JCA", new File(wsdl.getParentFile(), "Ref.jca"), null);
    if (withWSDL) {
      ArtifactsRegenerationUtil.addToArtifactList(wsdlList, "REQUEST", "WSDL", wsdl, null);
    }
    return new CloudAdapterArtifacts(jcaList, wsdlList, new ArrayList<CloudAdapterArtifact>(), "Ref");
  }

  /** The adapter's generator gets the rebuilt model and writes the new WSDL under the old file name; no JCA. */
  @Test
  public void regeneratesTheWSDLOfAFlowEndpoint() throws Exception {
    WSDLRegenerationService service = ActivationServiceTest.services().getWSDLRegenerationRegService();
    ApplicationInstance instance = connection("REGEN_" + System.nanoTime(), "testadapter");
    assertTrue(service.supportsRegeneration(instance));
    CloudAdapterArtifacts artifacts = endpoint(true);

    // The results are written into the generated artifacts of the same artifacts object, which the
    // assertions below read.
    service.regenerateWSDL(instance, artifacts, true);

    // lastAdapter is the adapter created for this call. Its generator shows what regeneration
    // passed in: one generate call, a model rebuilt from the saved JCA (operation create,
    // batchSize 10), and the connection's url.
    TestGenerator generator = TestAdapterFactory.lastAdapter.generator;
    assertEquals(1, generator.generated);
    assertEquals("create", generator.model.getOperationMappings().get(0).getOperationName());
    assertEquals("10", generator.model.getOperationMappings().get(0).getOperationProperties().getProperty("batchSize"));
    assertEquals("http://localhost/" + instance.getInstanceCode(), generator.connection.getConnectionProperties().getProperty("url"));
    // Generated artifacts are grouped by type. The single WSDL keeps the REQUEST key and the old
    // file name Ref.wsdl, and its text names Ref and the Ref_ptt port type.
    List<CloudAdapterArtifact> wsdls = artifacts.getGeneratedArtifacts().get("WSDL");
    assertEquals(1, wsdls.size());
    assertEquals("REQUEST_WSDL", wsdls.get(0).getKeyName());
    assertEquals("Ref.wsdl", wsdls.get(0).getInternalRefName());
    String wsdl = new String(wsdls.get(0).getBytes(), StandardCharsets.UTF_8);
    assertTrue(wsdl, wsdl.contains("name=\"Ref\"") && wsdl.contains("Ref_ptt"));
    // The JCA list exists but is empty, because regeneration writes only a WSDL.
    assertTrue(artifacts.getGeneratedArtifacts().get("JCA").isEmpty());
  }

  /** The file form rewrites the endpoint's WSDL file in place with the generated one. */
  @Test
  public void regeneratesTheWSDLFileInPlace() throws Exception {
    File wsdl = ActivationServiceTest.writeEndpoint(tmp.newFolder());
    ActivationServiceTest.services().getWSDLRegenerationRegService()
      .regenerateWSDL(connection("REGENFILE_" + System.nanoTime(), "testadapter"), wsdl, new File(wsdl.getParentFile(), "Ref.jca"));
    String text = new String(Files.readAllBytes(wsdl.toPath()), StandardCharsets.UTF_8);
    // The target namespace, built from the adapter name and the endpoint name Ref, shows that the
    // file on disk was replaced.
    assertTrue(text, text.contains("targetNamespace=\"http://testadapter/Ref\""));
  }

  /** An adapter without the regeneration feature says so; no saved WSDL or an unknown adapter type fails. */
  @Test
  public void refusesWhatCannotBeRegenerated() throws Exception {
    WSDLRegenerationService service = ActivationServiceTest.services().getWSDLRegenerationRegService();
    // A registered adapter without the feature answers false rather than throwing.
    assertFalse(service.supportsRegeneration(connection("PLAINREGEN", ActivationServiceTest.registerPlainAdapter())));
    try {
      // With no WSDL artifact the model cannot be rebuilt, and the error names the empty model
      // build map.
      service.regenerateWSDL(connection("REGENNOWSDL_" + System.nanoTime(), "testadapter"), endpoint(false), true);
      fail("regenerated without a WSDL");
    } catch (ConnectivityServiceException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("model build map is empty"));
    }
    try {
      // An adapter type with no registered plug-in fails with a message that names the type.
      service.regenerateWSDL(connection("REGENNOTYPE", "nosuchadapter"), endpoint(true), true);
      fail("regenerated for an unknown adapter type");
    } catch (ConnectivityServiceException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("nosuchadapter"));
    }
  }
}

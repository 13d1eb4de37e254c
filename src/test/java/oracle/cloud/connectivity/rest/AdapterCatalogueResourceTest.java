package oracle.cloud.connectivity.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import oracle.cloud.connectivity.TestServer;

import org.junit.Test;

/**
 * The adapter catalogue of the connectivity API. The test plug-in on the class path is registered
 * at start, so it is in the catalogue.
 */
public class AdapterCatalogueResourceTest {

  private static final String V1 = "/ccapi/connectivity/v1";

  /** The version links its metadata catalogue; the adapters are listed and one is read by name. */
  @Test
  public void answersVersionCatalogueAndAdapters() throws Exception {
    String version = TestServer.get(V1).text();
    String catalogue = TestServer.start() + V1 + "/metadata-catalog";
    assertTrue(version, version.contains("{\"rel\":\"canonical\",\"href\":\"" + catalogue + "\"}"));
    assertTrue(version, version.contains("\"lifeCycle\":\"active\""));
    String swagger = TestServer.get(catalogue.substring(TestServer.start().length())).text();
    assertTrue(swagger, swagger.contains("\"swagger\": \"2.0\"") && swagger.contains("\"/v1/adapters/{adapterID}\""));

    assertTrue(TestServer.get(V1 + "/adapters").text().contains("\"name\":\"testadapter\""));
    TestServer.Reply adapter = TestServer.get(V1 + "/adapters/testadapter");
    assertEquals(200, adapter.status);
    assertTrue(adapter.text(), adapter.text().contains("\"displayName\":\"Test Adapter\"")
      && adapter.text().contains("\"installSource\":\"PREINSTALLED\""));
  }

  /** An unknown adapter is not found, with the catalogue's error code. */
  @Test
  public void unknownAdapterIsNotFound() throws Exception {
    TestServer.Reply unknown = TestServer.get(V1 + "/adapters/nosuchadapter");
    assertEquals(404, unknown.status);
    assertTrue(unknown.text(), unknown.text().contains("\"errorCode\":\"CASDK-0007\""));
  }
}

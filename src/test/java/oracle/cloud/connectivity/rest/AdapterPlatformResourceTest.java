package oracle.cloud.connectivity.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import oracle.cloud.connectivity.TestServer;

import org.junit.Test;

/**
 * The platforms of the connectivity API, from the adapter catalogue META-INF/connectivity-adapters.json
 * (adapter rest on standard and enterprise, netsuite on enterprise).
 */
public class AdapterPlatformResourceTest {

  private static final String PLATFORMS = "/ccapi/connectivity/v1/platforms";

  /** The platforms, the catalogue itself, the adapters of a platform and the platforms of an adapter. */
  @Test
  public void answersPlatformsAndTheirAdapters() throws Exception {
    String platforms = TestServer.get(PLATFORMS).text();
    assertTrue(platforms, platforms.contains("{\"name\":\"standard\"}") && platforms.contains("{\"name\":\"enterprise\"}")
      && platforms.split("\"name\"").length == 3);
    try (InputStream in = getClass().getResourceAsStream("/META-INF/connectivity-adapters.json")) {
      assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), TestServer.get(PLATFORMS + "/metadata-catalog").text());
    }

    // platform names match in any case
    String standard = TestServer.get(PLATFORMS + "/Standard/adapters").text();
    assertTrue(standard, standard.contains("\"name\":\"rest\"") && !standard.contains("netsuite"));
    String enterprise = TestServer.get(PLATFORMS + "/enterprise/adapters").text();
    assertTrue(enterprise, enterprise.contains("\"name\":\"rest\"") && enterprise.contains("\"name\":\"netsuite\""));
    assertEquals("[{\"name\":\"enterprise\"}]", TestServer.get(PLATFORMS + "/adapters/netsuite").text());
  }

  /** An unknown platform has no adapter list, an unknown adapter no platforms. */
  @Test
  public void unknownPlatformOrAdapterHasNone() throws Exception {
    TestServer.Reply platform = TestServer.get(PLATFORMS + "/nosuch/adapters");
    assertTrue(platform.status < 300);
    assertEquals("", platform.text());
    assertEquals("[]", TestServer.get(PLATFORMS + "/adapters/nosuch").text());
  }
}

/*
 * Checks the agent REST resource for application instances through the shared test server. An
 * instance must name an existing application type, so each type is first created with the helper
 * of the type resource test, and its id is taken from the returned address. The instance is then
 * written with PUT, read with GET and removed with DELETE, and the status code and JSON fragments
 * of each reply are asserted.
 */
package oracle.cloud.connectivity.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import oracle.cloud.connectivity.TestServer;

import org.junit.Test;

public class ApplicationInstanceResourceTest {

  private static final String INSTANCES = "/icsapis/agent/1.0.0/applicationInstances/";

  /** An instance of a known type is created, read, moved to another type and deleted. */
  @Test
  public void createsReadsUpdatesAndDeletesAnInstance() throws Exception {
    String typeA = typeId("Instance type A");
    String typeB = typeId("Instance type B");
    // The instance id embeds the id the server assigned to type A.
    String id = "inst-" + typeA;

    TestServer.Reply created = put(id, typeA);
    assertEquals(201, created.status);
    // TestServer.start() is used here for its return value, the server's base address, so the
    // expected Location is base plus resource path plus id.
    assertEquals(TestServer.start() + INSTANCES + id, created.connection.getHeaderField("Location"));
    String json = TestServer.get(INSTANCES + id).text();
    assertTrue(json, json.contains("\"id\":\"" + id + "\"") && json.contains(typeA));

    // A PUT to an id that already exists is an update and answers 204, not 201.
    assertEquals(204, put(id, typeB).status);
    json = TestServer.get(INSTANCES + id).text();
    assertTrue(json, json.contains("\"id\":\"" + id + "\"") && json.contains(typeB));

    assertEquals(204, TestServer.call("DELETE", INSTANCES + id, null, null).status);
    assertEquals(404, TestServer.get(INSTANCES + id).status);
    // A second DELETE of the same id finds nothing and gets 404.
    assertEquals(404, TestServer.call("DELETE", INSTANCES + id, null, null).status);
  }

  /** An instance of an unknown type is refused and not kept. */
  @Test
  public void refusesAnUnknownType() throws Exception {
    assertEquals(400, put("inst-of-nothing", "no-such-type").status);
    // The refused PUT must not leave an instance behind, so a read of that id gets 404.
    assertEquals(404, TestServer.get(INSTANCES + "inst-of-nothing").status);
  }

  private static String typeId(String displayName) throws Exception {
    String location = ApplicationTypeResourceTest.createType(displayName);
    // The id is the last path segment of the Location, e.g. ".../applicationTypes/abc" gives
    // "abc".
    return location.substring(location.lastIndexOf('/') + 1);
  }

  private static TestServer.Reply put(String id, String type) throws Exception {
    // The JSON body is built by concatenation with no escaping, so type must not contain quotes or
    // backslashes.
    return TestServer.send("PUT", INSTANCES + id, "{\"applicationType\":\"" + type + "\"}");
  }
}

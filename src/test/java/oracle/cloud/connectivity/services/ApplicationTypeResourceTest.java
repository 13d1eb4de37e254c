/*
 * Checks the application type REST resource through the shared test server. A PUT to the path
 * segment "new" creates a type and returns its absolute address in the Location header, which the
 * tests cut down to the id for reads, updates and deletes. The tests also check that the id in the
 * URL, not the one in the body, picks the type that is updated. createType is package-visible
 * because the instance resource test builds its types with it.
 */
package oracle.cloud.connectivity.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import oracle.cloud.connectivity.TestServer;

import org.junit.Test;

public class ApplicationTypeResourceTest {

  /**
   * The trailing slash lets an id be appended directly; the field is package-visible for the
   * instance resource test.
   */
  static final String TYPES = "/icsapis/agent/1.0.0/applicationTypes/";

  /** An application type is created, read at its location, updated and deleted. */
  @Test
  public void createsReadsUpdatesAndDeletesAType() throws Exception {
    String location = createType("Type A");
    String id = location.substring(location.lastIndexOf('/') + 1);
    // self is the absolute URL of the type: it must equal the Location and also appear as the
    // reply's href.
    String self = TestServer.start() + TYPES + id;
    assertEquals(self, location);

    TestServer.Reply read = TestServer.get(TYPES + id);
    assertEquals(200, read.status);
    assertTrue(read.text(), read.text().contains("\"id\":\"" + id + "\"") && read.text().contains("Type A")
      && read.text().contains("\"href\":\"" + self + "\""));

    // Updating the display name alone gives 204, and the next read shows the new name.
    assertEquals(204, TestServer.send("PUT", TYPES + id, "{\"id\":\"" + id + "\",\"displayName\":\"Type B\"}").status);
    assertTrue(TestServer.get(TYPES + id).text().contains("Type B"));

    assertEquals(204, TestServer.call("DELETE", TYPES + id, null, null).status);
    assertEquals(404, TestServer.get(TYPES + id).status);
    assertEquals(404, TestServer.call("DELETE", TYPES + id, null, null).status);
  }

  /** A PUT to one type whose body names another type updates the addressed type, not the other. */
  @Test
  public void updatesTheAddressedTypeOnly() throws Exception {
    String a = createType("Type A");
    String b = createType("Type B");
    a = a.substring(a.lastIndexOf('/') + 1);
    b = b.substring(b.lastIndexOf('/') + 1);
    // The body names b but the URL names a; the reads below show that only a changed and b keeps
    // "Type B".
    assertEquals(204, TestServer.send("PUT", TYPES + a, "{\"id\":\"" + b + "\",\"displayName\":\"Type C\"}").status);
    String read = TestServer.get(TYPES + a).text();
    assertTrue(read, read.contains("\"id\":\"" + a + "\"") && read.contains("Type C"));
    assertTrue(TestServer.get(TYPES + b).text().contains("Type B"));
  }

  /**
   * Every call creates a new type. The 201 is asserted here so callers can rely on the Location
   * header being present.
   */
  static String createType(String displayName) throws Exception {
    TestServer.Reply created = TestServer.send("PUT", TYPES + "new", "{\"displayName\":\"" + displayName + "\"}");
    assertEquals(201, created.status);
    return created.connection.getHeaderField("Location");
  }
}

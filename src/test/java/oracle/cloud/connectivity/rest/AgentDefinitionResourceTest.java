/*
 * Drives the agent group endpoints through create, read, rename, transporter change and delete,
 * together with the agent registrations that depend on the group's transporter. Each test makes
 * its own group with newGroupId, so runs do not collide. The upgrade helper posts a form in which
 * isUpgrade=true moves the group to AQ and isUpgrade=false moves it to OMCS. Reads report
 * retrieveStatus SUCCESS or FAILURE in the body. One test swaps the queue database file for a
 * folder to make the move to AQ fail, and restores the file in finally.
 */
package oracle.cloud.connectivity.rest;

import static oracle.cloud.connectivity.TestServer.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

import oracle.cloud.connectivity.TestServer;
import oracle.cloud.connectivity.services.util.AgentUtil;
import oracle.cloud.cpi.common.util.CpiCommonUtils;

import org.junit.Test;

public class AgentDefinitionResourceTest {

  private static final String GROUPS = "/icsapis/agent/1.0.0/agentDefinition";

  private static final String INSTANCES = "/icsapis/agent/1.0.0/agentInstance";

  /** A group is created on AQ, read, renamed, moved to the messaging service and back, and deleted. */
  @Test
  public void createsReadsUpdatesUpgradesAndDeletesAGroup() throws Exception {
    String id = newGroupId();
    // A new group starts on transporter AQ with zero agent instances.
    assertTrue(send("POST", GROUPS, "{\"id\":\"" + id + "\",\"name\":\"Sales\"}").text().contains("\"retrieveStatus\":\"SUCCESS\""));
    String group = TestServer.get(GROUPS + "/" + id).text();
    assertTrue(group, group.contains("\"retrieveStatus\":\"SUCCESS\"") && group.contains("\"name\":\"Sales\"")
      && group.contains("\"transporterServiceType\":\"AQ\"") && group.contains("\"agentInstanceCount\":0"));
    // every group is stored HA-aware, but that is shown only while the HA feature is on
    assertTrue(group, group.contains("\"isHAAware\":\"false\""));
    // The property changes only what the read shows; the stored group is the same before and
    // after.
    System.setProperty("oic.adapter.connectivity-agent.ha", "true");
    try {
      assertTrue(TestServer.get(GROUPS + "/" + id).text().contains("\"isHAAware\":\"true\""));
    } finally {
      System.clearProperty("oic.adapter.connectivity-agent.ha");
    }

    // The update uses an XML body and asks for XML back. The id is sent in lower case, yet it
    // updates the group created in upper case, so ids match regardless of case.
    TestServer.Reply update = TestServer.call("PUT", GROUPS, "application/xml", ("<agentDefinition><id>" + id.toLowerCase() +
      "</id><name>Sales EU</name></agentDefinition>").getBytes(StandardCharsets.UTF_8), "Accept", "application/xml");
    assertEquals(200, update.status);
    assertTrue(update.text(), update.text().contains("<name>Sales EU</name>"));
    assertTrue(TestServer.get(GROUPS + "/" + id).text().contains("\"name\":\"Sales EU\""));

    // isUpgrade=false moves the group to OMCS; isUpgrade=true moves it back.
    assertEquals(200, upgrade(id, "false").status);
    assertTrue(TestServer.get(GROUPS + "/" + id).text().contains("\"transporterServiceType\":\"OMCS\""));
    assertEquals(200, upgrade(id, "true").status);
    assertTrue(TestServer.get(GROUPS + "/" + id).text().contains("\"transporterServiceType\":\"AQ\""));

    // The first delete answers 202 and the second 410, so a deleted group is reported as gone
    // rather than unknown.
    assertEquals(202, TestServer.call("DELETE", GROUPS + "/" + id, null, null).status);
    assertTrue(TestServer.get(GROUPS + "/" + id).text().contains("\"retrieveStatus\":\"FAILURE\""));
    assertEquals(410, TestServer.call("DELETE", GROUPS + "/" + id, null, null).status);
  }

  /** A duplicate or unknown id fails; a group off AQ has no queues for agents; a group with agents stays. */
  @Test
  public void refusesDuplicatesUnknownGroupsAndDeletingAGroupWithAgents() throws Exception {
    String id = newGroupId();
    send("POST", GROUPS, "{\"id\":\"" + id + "\",\"name\":\"One\"}");
    String duplicate = send("POST", GROUPS, "{\"id\":\"" + id + "\",\"name\":\"Two\"}").text();
    // A duplicate create reports FAILURE in the body and leaves the first group's name in place.
    assertTrue(duplicate, duplicate.contains("\"retrieveStatus\":\"FAILURE\"") && duplicate.contains("already exists"));
    assertTrue(TestServer.get(GROUPS + "/" + id).text().contains("\"name\":\"One\""));
    // An update of an id that does not exist fails with 500.
    assertEquals(500, send("PUT", GROUPS, "{\"id\":\"NO_SUCH_GROUP\",\"name\":\"x\"}").status);

    String agent = "{\"id\":\"" + id + "_A1\",\"name\":\"a1\",\"agentDefinition\":\"" + id + "\"}";
    // Off AQ the group has no queues, so registering an agent is refused until the group is moved
    // back.
    upgrade(id, "false");
    TestServer.Reply refused = send("POST", INSTANCES, agent);
    assertEquals(500, refused.status);
    assertTrue(refused.text(), refused.text().startsWith("AQ artifacts does not exist"));
    upgrade(id, "true");
    assertEquals(200, send("POST", INSTANCES, agent).status);

    // A group that still has an agent cannot be deleted; the agent must be deleted first.
    assertEquals(500, TestServer.call("DELETE", GROUPS + "/" + id, null, null).status);
    assertTrue(TestServer.get(GROUPS + "/" + id).text().contains("\"agentInstanceCount\":1"));
    assertEquals(202, TestServer.call("DELETE", INSTANCES + "/" + id + "_A1", null, null).status);
    assertEquals(202, TestServer.call("DELETE", GROUPS + "/" + id, null, null).status);
  }

  /** A group whose queues cannot be built is not moved to AQ, and the upgrade can be run again. */
  @Test
  public void upgradeToAqFailsWhenTheQueuesCannotBeBuilt() throws Exception {
    String id = newGroupId();
    send("POST", GROUPS, "{\"id\":\"" + id + "\",\"name\":\"Queues\"}");
    upgrade(id, "false");
    // aq-objects.properties in the data folder is the queue database; its bytes are kept so it can
    // be restored exactly.
    File database = new File(CpiCommonUtils.getDataFolder(), "aq-objects.properties");
    byte[] kept = Files.readAllBytes(database.toPath());
    // the queue database cannot be written while a folder stands in the place of its file
    Files.delete(database.toPath());
    // With a folder standing at the file's path, writing the queues fails.
    Files.createDirectory(database.toPath());
    try {
      assertEquals(500, upgrade(id, "true").status);
      // After the failed move the group stays on OMCS; it is not left half moved.
      assertTrue(TestServer.get(GROUPS + "/" + id).text().contains("\"transporterServiceType\":\"OMCS\""));
    } finally {
      Files.delete(database.toPath());
      Files.write(database.toPath(), kept);
    }
    // Once the file is back, the same upgrade succeeds.
    assertEquals(200, upgrade(id, "true").status);
    assertTrue(TestServer.get(GROUPS + "/" + id).text().contains("\"transporterServiceType\":\"AQ\""));
  }

  /** The lowest agent version of a group is found by its numbers: 9.x is below 10.x. */
  @Test
  public void minimumAgentVersionComparesNumbers() {
    // A plain string comparison would pick "10.0.2", since '1' sorts before '9'; comparing the
    // numbers gives 9.1.0.
    assertEquals("9.1.0", AgentUtil.getMinimumValue(Arrays.asList("10.1.0", "9.1.0", "10.0.2")));
  }

  /**
   * Returns "G" followed by the first 12 hex digits of a random UUID in upper case, a 13-character
   * id. The other agent tests use it as well.
   */
  static String newGroupId() {
    return "G" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
  }

  /**
   * Posts agentDefinitionID and isUpgrade as a form to the upgrade endpoint and returns the reply
   * unchecked.
   */
  private static TestServer.Reply upgrade(String id, String isUpgrade) throws Exception {
    return TestServer.call("POST", GROUPS + "/upgrade", "application/x-www-form-urlencoded",
      ("agentDefinitionID=" + id + "&isUpgrade=" + isUpgrade).getBytes(StandardCharsets.UTF_8));
  }
}

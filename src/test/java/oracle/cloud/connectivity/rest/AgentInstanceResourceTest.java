/*
 * Drives the agent instance endpoints: registration into a group, reads, status, key, update,
 * patcher info and delete. It also checks the refusals for an unknown or missing group, a third
 * agent in one group, and deleting an agent that reports ACTIVE. Status comes from the reports
 * posted to monitor, so the order of reports and deletes matters. newGroup creates a fresh group
 * for each test.
 */
package oracle.cloud.connectivity.rest;

import static oracle.cloud.connectivity.TestServer.send;
import static oracle.cloud.connectivity.rest.AgentDefinitionResourceTest.newGroupId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Base64;

import oracle.cloud.connectivity.TestServer;

import org.junit.Test;

public class AgentInstanceResourceTest {

  private static final String API = "/icsapis/agent/1.0.0/";

  /** An agent registers in its group, is read, reports status, fetches its key, is updated and deleted. */
  @Test
  public void registersReadsUpdatesAndDeletesAnAgent() throws Exception {
    String group = newGroup();
    String id = group + "_A1";
    // The agent and group ids are sent in lower case; the later reads in upper case still find
    // them.
    TestServer.Reply registered = send("POST", API + "agentInstance",
      "{\"id\":\"" + id.toLowerCase() + "\",\"name\":\"a1\",\"agentDefinition\":\"" + group.toLowerCase() + "\",\"version\":\"2.4.0\"}");
    assertEquals("Agent instance registered", registered.text());
    assertTrue(TestServer.get(API + "agentInstance/" + id).text().contains("\"registrationStatus\":\"SUCCESS\""));
    // No monitor report has arrived yet, so the status is INACTIVE.
    assertEquals("INACTIVE", TestServer.get(API + "agentInstance/" + id + "/status").text());

    // The key endpoint answers JSON with a Base64 secretKey and ivString, each 16 bytes once
    // decoded.
    JsonNode key = new ObjectMapper().readTree(TestServer.get(API + "agentInstance/" + id + "/key").body);
    assertEquals(16, Base64.getDecoder().decode(key.get("secretKey").asText()).length);
    assertEquals(16, Base64.getDecoder().decode(key.get("ivString").asText()).length);

    // The update finds the agent by id alone. An unknown id answers 404, and the group then shows
    // the new version.
    assertEquals(200, send("PUT", API + "agentInstance", "{\"id\":\"" + id + "\",\"version\":\"2.5.0\"}").status);
    assertEquals(404, send("PUT", API + "agentInstance", "{\"id\":\"" + id + "_NONE\",\"version\":\"2.5.0\"}").status);
    String groupJson = TestServer.get(API + "agentDefinition/" + group).text();
    assertTrue(groupJson, groupJson.contains("\"agentInstanceCount\":1") && groupJson.contains("\"version\":\"2.5.0\""));

    JsonNode patcher = new ObjectMapper().readTree(TestServer.get(API + "agentInstance/patcheruri").body);
    assertEquals("JAR", patcher.get("patcherType").asText());

    assertEquals(202, TestServer.call("DELETE", API + "agentInstance/" + id, null, null).status);
    // After the delete the key endpoint answers an empty body instead of a key.
    assertEquals("", TestServer.get(API + "agentInstance/" + id + "/key").text());
    assertTrue(TestServer.get(API + "agentInstance/" + id).text().contains("\"registrationStatus\":\"FAILURE\""));
    // A second delete answers 410, as for groups.
    assertEquals(410, TestServer.call("DELETE", API + "agentInstance/" + id, null, null).status);
  }

  /** No agent for an unknown or missing group nor a third one in a group; a running agent cannot be deleted. */
  @Test
  public void refusesUnknownGroupThirdAgentAndDeletingARunningAgent() throws Exception {
    TestServer.Reply unknown = send("POST", API + "agentInstance", "{\"id\":\"X1\",\"agentDefinition\":\"NO_SUCH_GROUP\"}");
    assertEquals(500, unknown.status);
    // A missing agentDefinition ends up in the message as the text "null".
    assertTrue(unknown.text(), unknown.text().startsWith("No Connectivity Agent group exists with id NO_SUCH_GROUP"));
    TestServer.Reply noGroup = send("POST", API + "agentInstance", "{\"id\":\"X2\"}");
    assertTrue(noGroup.text(), noGroup.text().startsWith("No Connectivity Agent group exists with id null"));

    String group = newGroup();
    // Two agents fit in a group; the third is refused with the maximum message.
    for (String agent : new String[] { "_A1", "_A2" }) {
      assertEquals(200, send("POST", API + "agentInstance", "{\"id\":\"" + group + agent + "\",\"agentDefinition\":\"" + group + "\"}").status);
    }
    TestServer.Reply third = send("POST", API + "agentInstance", "{\"id\":\"" + group + "_A3\",\"agentDefinition\":\"" + group + "\"}");
    assertEquals(500, third.status);
    assertTrue(third.text(), third.text().startsWith("Maximum number of allowed agent instances reached"));

    String report = "{\"agentInstanceId\":\"" + group + "_A1\",\"agentGroupId\":\"" + group + "\",\"healthStatus\":\"%s\"}";
    // An ACTIVE report blocks the delete and the agent stays registered; a STOPPED report then
    // lets it go.
    send("POST", API + "monitor", String.format(report, "ACTIVE"));
    assertEquals(500, TestServer.call("DELETE", API + "agentInstance/" + group + "_A1", null, null).status);
    assertTrue(TestServer.get(API + "agentInstance/" + group + "_A1").text().contains("SUCCESS"));
    send("POST", API + "monitor", String.format(report, "STOPPED"));
    assertEquals(202, TestServer.call("DELETE", API + "agentInstance/" + group + "_A1", null, null).status);

    // The status of a deleted agent is an error, not INACTIVE.
    assertEquals(500, TestServer.get(API + "agentInstance/" + group + "_A1/status").status);
  }

  /**
   * Creates a group with a fresh id and fails the test unless the create answers 200.
   */
  private static String newGroup() throws Exception {
    String group = newGroupId();
    assertEquals(200, send("POST", API + "agentDefinition", "{\"id\":\"" + group + "\",\"name\":\"g\"}").status);
    return group;
  }
}

/*
 * Checks that the last report posted to monitor becomes the agent's status. A group and an agent
 * are created first, with the report template filled once per status. The gzipped report shows
 * that a compressed body is read even though its content type names JSON and a charset. A report
 * the server cannot parse is answered with a message and leaves the status as it was.
 */
package oracle.cloud.connectivity.rest;

import static oracle.cloud.connectivity.TestServer.send;
import static oracle.cloud.connectivity.rest.AgentDefinitionResourceTest.newGroupId;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import oracle.cloud.connectivity.TestServer;

import org.junit.Test;

public class AgentMonitoringResourceTest {

  private static final String API = "/icsapis/agent/1.0.0/";

  /** The last status report of an agent, plain or gzipped, is its status. */
  @Test
  public void theLastReportIsTheAgentStatus() throws Exception {
    String group = newGroupId();
    String agent = group + "_A1";
    // A group created without a name is still accepted for this test.
    send("POST", API + "agentDefinition", "{\"id\":\"" + group + "\"}");
    send("POST", API + "agentInstance", "{\"id\":\"" + agent + "\",\"agentDefinition\":\"" + group + "\"}");
    String report = "{\"agentInstanceId\":\"" + agent + "\",\"agentGroupId\":\"" + group + "\",\"healthStatus\":\"%s\"}";

    assertEquals("Agent Monitoring Status Updated", send("POST", API + "monitor", String.format(report, "ACTIVE")).text());
    assertEquals("ACTIVE", TestServer.get(API + "agentInstance/" + agent + "/status").text());

    ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
    try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
      // The body is gzip bytes, while the content type below still says JSON with ISO-8859-1.
      out.write(String.format(report, "SHUTDOWN").getBytes(StandardCharsets.UTF_8));
    }
    TestServer.Reply reply = TestServer.call("POST", API + "monitor", "application/json; charset=ISO-8859-1", gzipped.toByteArray());
    assertEquals("Agent Monitoring Status Updated", reply.text());
    assertEquals("SHUTDOWN", TestServer.get(API + "agentInstance/" + agent + "/status").text());

    // An unparsable body answers "not able to update" rather than an error status; the previous
    // SHUTDOWN stays.
    assertEquals("not able to update", send("POST", API + "monitor", "no report").text());
    assertEquals("SHUTDOWN", TestServer.get(API + "agentInstance/" + agent + "/status").text());
  }
}

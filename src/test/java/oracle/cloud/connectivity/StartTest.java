package oracle.cloud.connectivity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

  /** The agent application registers the adapters at start and answers its registry page. */
  @Test
  public void startsAndAnswersTheAdapterRegistry() throws Exception {
    assertEquals(200, TestServer.get("/icsapis/agent/registry/1.0.0/adapterRegistry").status);
    assertEquals(200, TestServer.get("/ccapi/connectivity/v1").status);
  }
}

/*
 * Tests the metadata cache service against the test server. Connections are stored through the
 * application instance service, their metadata is downloaded, and the cached model is read back by
 * instance code. Each test builds its code with System.nanoTime, so one test's cache entry does
 * not meet another's. The last test bypasses the service: it drives a download worker with proxy
 * handler and cache objects and reads the status the worker writes into a map the test supplies.
 */
package oracle.cloud.connectivity.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.NVPair;
import oracle.cloud.connectivity.TestServer;
import oracle.cloud.connectivity.services.cache.MetadataCache;
import oracle.tip.tools.ide.adapters.cloud.api.model.CloudApplicationModel;
import oracle.tip.tools.ide.adapters.cloud.api.model.MetadataDownloadHandler;

import org.junit.BeforeClass;
import org.junit.Test;

/** The metadata of a connection is downloaded in the background and read from the cache. */
public class MetadataCacheServiceTest {

  /**
   * Runs once before all tests in the class, so the server is up when the first service is used.
   */
  @BeforeClass
  public static void start() throws Exception {
    TestServer.start();
  }

  /** Stores a connection without downloading its metadata and returns it as stored. */
  private static ApplicationInstance store(ApplicationInstance instance) throws Exception {
    // Uses ActivationServiceTest's service set, so the cache service each test builds is a
    // separate object from the one that stored the connection.
    ApplicationInstancesService service = ActivationServiceTest.services().getApplicationInstanceService();
    service.createApplicationInstance(instance);
    // Reading back by instance code gives callers the stored form, which is what downloadMetadata
    // is then given.
    return service.findApplicationInstanceByInstanceCode(instance.getInstanceCode());
  }

  /** A download started for a connection stores the adapter's model; a waiting reader gets it. */
  @Test
  public void downloadThenReadTheCachedModel() throws Exception {
    // The nanoTime suffix keeps this code apart from other tests' codes, so the null check below
    // cannot be met by a leftover entry.
    String code = "META_" + System.nanoTime();
    ApplicationInstance instance = store(ConnectionServiceTest.newConnection(code));
    CloudMetadataCacheService cache =
      new ConnectivityServiceFactory(new ConnectivityServiceContext("alice", Locale.US)).getCloudMetadataCacheService();
    // Before any download the cache has no model for the code. The same true flag is passed after
    // the download, where the read must see the model the download stored.
    assertNull(cache.getCachedModel(code, true));
    cache.downloadMetadata(instance);
    // The adapter's model records the connection's url as a source artifact, so the value shows
    // which connection it came from: code META_123 gives a url ending in /META_123.
    assertEquals("http://localhost/" + code, cache.getCachedModel(code, true).getSourceArtifacts().get("url"));

    // a changed connection is downloaded again
    instance.getConnectionProperty().remove(new NVPair("url"));
    // The old url entry is removed before the new one is added, so the connection carries a single
    // url value.
    instance.getConnectionProperty().add(new NVPair("url", "http://localhost/other"));
    // A second download for the same code must replace the cached model, since the assertion
    // expects the new url and not the first one.
    cache.downloadMetadata(instance);
    assertEquals("http://localhost/other", cache.getCachedModel(code, true).getSourceArtifacts().get("url"));
  }

  /** A connection created with the foreground downloader has its model cached when the create returns. */
  @Test
  public void createWithTheForegroundDownloader() throws Exception {
    String code = "META_FG_" + System.nanoTime();
    ConnectivityServiceContext context = new ConnectivityServiceContext("alice", Locale.US);
    // The string false selects the foreground downloader, so the create below returns only after
    // the model is cached. The read then passes false rather than true.
    context.setContextObject(CloudMetadataCacheService.USE_BACKGROUND_DOWNLOADER, "false");
    ConnectivityServiceFactory factory = new ConnectivityServiceFactory(context);
    // There is no downloadMetadata call; the create alone must fill the cache.
    factory.getApplicationInstanceService().createApplicationInstance(ConnectionServiceTest.newConnection(code));
    CloudApplicationModel model = factory.getCloudMetadataCacheService().getCachedModel(code, false);
    assertEquals("http://localhost/" + code, model.getSourceArtifacts().get("url"));
  }

  /** A connection that lacks a required property is not downloaded. */
  @Test
  public void incompleteConnectionIsNotDownloaded() throws Exception {
    String code = "META_NOURL_" + System.nanoTime();
    ApplicationInstance incomplete = ConnectionServiceTest.newConnection(code);
    // Without url the connection lacks a required property. It is still stored, so only the
    // download step turns it away.
    incomplete.getConnectionProperty().remove(new NVPair("url"));
    CloudMetadataCacheService cache =
      new ConnectivityServiceFactory(new ConnectivityServiceContext("alice", Locale.US)).getCloudMetadataCacheService();
    // The stored form is handed to the download. Afterwards neither a model nor a download state
    // exists for the code.
    cache.downloadMetadata(store(incomplete));
    assertNull(cache.getCachedModel(code, true));
    assertNull(cache.getMetadataDownloadState(incomplete));
  }

  /** A worker of a distributed cache records metadata that needs no refresh as complete. */
  @Test
  public void upToDateMetadataOfADistributedCacheIsComplete() throws Exception {
    ClassLoader loader = getClass().getClassLoader();
    // The handler proxy answers false to every boolean method and null to every other method.
    MetadataDownloadHandler upToDate = (MetadataDownloadHandler)Proxy.newProxyInstance(loader,
      new Class<?>[] { MetadataDownloadHandler.class }, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
    // A cache proxy that returns null from every call.
    MetadataCache cache = (MetadataCache)Proxy.newProxyInstance(loader, new Class<?>[] { MetadataCache.class }, (proxy, method, args) -> null);
    MetadataDownloadWorker worker =
      new MetadataDownloadWorker("META_DIST", upToDate, new ArrayList<MetadataDownloadWorker>(), cache, null, 1L, false, null, null);
    Map<String, MetadataDownloadStatus> status = new HashMap<String, MetadataDownloadStatus>();
    // The status map must be set before run, because the worker records its outcome there under
    // its code.
    worker.setStatusMap(status);
    worker.run();
    // A handler whose boolean checks all return false leads to COMPLETE, not to a missing entry or
    // another state.
    assertEquals(CloudMetadataCacheService.DOWNLOAD_STATE.COMPLETE, status.get("META_DIST").getDownloadState());
  }
}

/*
 * A plug-in adapter that the framework drives in tests. Each callback stores its argument in a
 * public field, so a test can read back what arrived, and answers with a fixed success value. The
 * metadata download and the persisted artifact bytes work as a pair. The download handler puts the
 * connection's "url" property into a model as the source artifact "url". getArtifactBytesToPersist
 * turns that same entry back into UTF-8 bytes.
 */
package testplugin;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;

import oracle.cloud.adapter.api.activation.HandlesActivation;
import oracle.cloud.connectivity.services.EventRegUnregStatusType;
import oracle.cloud.connectivity.services.EventSubscriptionManager;
import oracle.tip.tools.ide.adapters.cloud.api.connection.CloudConnection;
import oracle.tip.tools.ide.adapters.cloud.api.generation.RuntimeMetadataGenerator;
import oracle.tip.tools.ide.adapters.cloud.api.metadata.CloudMetadataBrowser;
import oracle.tip.tools.ide.adapters.cloud.api.model.AdapterArtifactHandler;
import oracle.tip.tools.ide.adapters.cloud.api.model.CloudApplicationModel;
import oracle.tip.tools.ide.adapters.cloud.api.model.HandlesBackgroundMetadataDownload;
import oracle.tip.tools.ide.adapters.cloud.api.model.MetadataDownloadHandler;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapter;
import oracle.tip.tools.ide.adapters.cloud.api.query.QuerySupport;
import oracle.tip.tools.ide.adapters.cloud.impl.metadata.CloudApplicationModelImpl;

/**
 * The test adapter: each method records what it got.
 */
public class TestAdapter implements CloudApplicationAdapter, HandlesActivation, EventSubscriptionManager,
                                    HandlesBackgroundMetadataDownload, AdapterArtifactHandler {

  /**
   * The context given at construction is also handed to the generator, so both see the same
   * context objects.
   */
  public final transient AdapterPluginContext context;
  public final transient TestConnection connection = new TestConnection();
  public final transient TestGenerator generator;
  /**
   * Stays null until handleActivation runs, and may then hold a different context from the
   * constructor's.
   */
  public transient AdapterPluginContext activationContext;
  /**
   * Each registration overwrites this with its event properties; the adapter properties are not
   * kept.
   */
  public Properties subscribed;
  public Properties unsubscribed;
  /**
   * Boxed, so that null means the metadata browser was never called.
   */
  public Boolean loadedEndpointMetadata;

  public TestAdapter(AdapterPluginContext context) {
    this.context = context;
    this.generator = new TestGenerator(context);
  }

  @Override
  public CloudConnection getConnection() {
    return connection;
  }

  @Override
  public CloudMetadataBrowser getMetadataBrowser(CloudConnection connection) {
    // A lambda works here only because CloudMetadataBrowser has one abstract method; the
    // connection argument is ignored.
    return loadEndpointMetadata -> loadedEndpointMetadata = loadEndpointMetadata;
  }

  @Override
  public QuerySupport getQuerySupport(CloudConnection connection) {
    // An empty anonymous class, so every QuerySupport method keeps its interface default.
    return new QuerySupport() {
    };
  }

  @Override
  public RuntimeMetadataGenerator getRuntimeMetadataGenerator() {
    return generator;
  }

  @Override
  public void handleActivation(AdapterPluginContext context) {
    activationContext = context;
  }

  @Override
  public EventRegUnregStatusType registerSubscription(Properties eventProperties, Properties adapterProperties) {
    subscribed = eventProperties;
    return EventRegUnregStatusType.REGTRATION_SUCCESS;
  }

  @Override
  public EventRegUnregStatusType unregisterSubscription(Properties eventProperties, Properties adapterProperties) {
    unsubscribed = eventProperties;
    return EventRegUnregStatusType.UNREGTRATION_SUCCESS;
  }

  /**
   * The download makes a model that holds the connection's "url" as a source artifact.
   */
  @Override
  public MetadataDownloadHandler getMetadataDownloadHandler(AdapterPluginContext context) {
    // The connection is looked up once, when the handler is made, and downloadMetadata uses that
    // reference later.
    CloudConnection connection = (CloudConnection) context.getContextObject("adapterConnection");
    return new MetadataDownloadHandler() {
      public Set<String> signatureKeys() {
        return Collections.singleton("url");
      }

      // Always answers true, so every check asks for a fresh download whatever the timestamp.
      public boolean requiresRefresh(long lastModified) {
        return true;
      }

      public CloudApplicationModel downloadMetadata() {
        CloudApplicationModel model = new CloudApplicationModelImpl();
        model.addSourceArtifact("url", connection.getConnectionProperties().getProperty("url"));
        return model;
      }
    };
  }

  /**
   * The connection keeps the model's "url" as its source artifacts.
   */
  @Override
  public byte[] getArtifactBytesToPersist(CloudApplicationModel model) {
    // The model must hold a "url" source artifact; without one, toString is called on null and
    // throws NullPointerException.
    return model.getSourceArtifacts().get("url").toString().getBytes(StandardCharsets.UTF_8);
  }
}

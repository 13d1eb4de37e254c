/*
 * Stands in for the runtime metadata generator of the test adapter. The framework sets the output
 * strategies, model and connection through the setters, then calls generate, and tests read the
 * public fields afterwards. generate needs the WSDL output set before it runs. The JCA output may
 * stay null, which skips the JCA file.
 */
package testplugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import oracle.tip.tools.ide.adapters.cloud.api.connection.CloudConnection;
import oracle.tip.tools.ide.adapters.cloud.api.generation.ResourceCreationStrategy;
import oracle.tip.tools.ide.adapters.cloud.api.generation.RuntimeMetadataGenerator;
import oracle.tip.tools.ide.adapters.cloud.api.model.TransformationModel;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapterException;

/**
 * The generator of the test adapter: it records what it is given and writes a small WSDL and,
 * unless the context says "skipJCAGeneration", a JCA file named after the flow.
 */
public class TestGenerator implements RuntimeMetadataGenerator {

  private final AdapterPluginContext context;
  public ResourceCreationStrategy wsdlOutput;
  public ResourceCreationStrategy jcaOutput;
  public ResourceCreationStrategy miscOutput;
  public TransformationModel model;
  public CloudConnection connection;
  /**
   * Counts generate calls that finished; a failing write throws before the increment.
   */
  public int generated;

  public TestGenerator(AdapterPluginContext context) {
    this.context = context;
  }

  public void setWSDLResourceOutput(ResourceCreationStrategy output) {
    wsdlOutput = output;
  }

  public void setJCAResourceOutput(ResourceCreationStrategy output) {
    jcaOutput = output;
  }

  public void setMiscellaneousOutput(ResourceCreationStrategy output) {
    miscOutput = output;
  }

  public void setTransformationModel(TransformationModel model) {
    this.model = model;
  }

  public void setConnection(CloudConnection connection) {
    this.connection = connection;
  }

  public void generate() throws CloudApplicationAdapterException {
    // The context object "integrationWSDLName" takes precedence, and the reference binding name is
    // the fallback.
    String name = (String) context.getContextObject("integrationWSDLName");
    if (name == null) {
      name = context.getReferenceBindingName();
    }
    String ns = "http://testadapter/" + name;
    String wsdl = "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" name=\"" + name + "\" targetNamespace=\"" +
      ns + "\" xmlns:tns=\"" + ns + "\"><portType name=\"" + name + "_ptt\"/></definitions>";
    try {
      wsdlOutput.createResource(name + ".wsdl", wsdl.getBytes(StandardCharsets.UTF_8));
      // Only the String "true" skips the JCA file; a Boolean TRUE context object is not equal to
      // it, so the file is still written.
      if (jcaOutput != null && !"true".equals(context.getContextObject("skipJCAGeneration"))) {
        String jca = "<adapter-config name=\"" + name + "\" adapter=\"testadapter\" wsdlLocation=\"" + name + ".wsdl\"/>";
        jcaOutput.createResource(name + ".jca", jca.getBytes(StandardCharsets.UTF_8));
      }
    } catch (IOException e) {
      // The IOException is wrapped in the adapter's checked exception, keeping it as the cause, so
      // callers see a single exception type.
      throw new CloudApplicationAdapterException(e.getMessage(), e);
    }
    generated++;
  }
}

/*
 * Regenerates an adapter's WSDL and schema (MISC) artifacts for a connection. It rebuilds
 * transformation models from existing request artifacts, reloads the adapter metadata, and reruns
 * the adapter's RuntimeMetadataGenerator while JCA generation is suppressed. The File-based
 * overloads package files into CloudAdapterArtifacts, delegate to the two-argument artifacts
 * overload, and then rewrite the files on disk. The artifacts and URL overloads take the thread's
 * ConnectivityServiceContext, create an AdapterPluginContext stored under "adapterContext", and
 * get the connection, metadata browser and generator from a DiscoveryService. Most state passes
 * through named plugin-context objects such as "schemaCollection", "wsdlDefinition" and
 * "integrationWSDLName", and through the reference binding name, so the order of these sets before
 * each generate() call matters.
 */
package oracle.cloud.connectivity.services;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.ApplicationType;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.Feature;
import oracle.cloud.connectivity.services.util.ArtifactsRegenerationUtil;
import oracle.core.ojdl.logging.ODLLogger;
import oracle.j2ee.ws.wsdl.extensions.oracle.schema.SchemaCollection;
import oracle.j2ee.ws.wsdl.extensions.oracle.schema.SchemaSchemaElement;
import oracle.tip.tools.adapters.cloud.api.ByteArrayResourceCreationStrategy;
import oracle.tip.tools.adapters.cloud.api.CloudAdapterArtifact;
import oracle.tip.tools.adapters.cloud.api.CloudAdapterArtifacts;
import oracle.tip.tools.ide.adapters.cloud.api.connection.CloudConnection;
import oracle.tip.tools.ide.adapters.cloud.api.generation.ResourceCreationStrategy;
import oracle.tip.tools.ide.adapters.cloud.api.generation.RuntimeMetadataGenerator;
import oracle.tip.tools.ide.adapters.cloud.api.metadata.CloudMetadataBrowser;
import oracle.tip.tools.ide.adapters.cloud.api.metadata.MetadataParserRegistry;
import oracle.tip.tools.ide.adapters.cloud.api.metadata.OperationMapping;
import oracle.tip.tools.ide.adapters.cloud.api.metadata.TypeMapping;
import oracle.tip.tools.ide.adapters.cloud.api.model.CloudApplicationModel;
import oracle.tip.tools.ide.adapters.cloud.api.model.CloudDataObjectNode;
import oracle.tip.tools.ide.adapters.cloud.api.model.TransformationModel;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContextFactory;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudAdapterErrorCode;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapterException;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorCode;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;
import oracle.tip.tools.ide.adapters.cloud.impl.metadata.CloudApplicationModelImpl;
import oracle.tip.tools.ide.adapters.cloud.impl.metadata.model.TransformationModelBuilder;
import oracle.tip.tools.ide.adapters.cloud.impl.metadata.wsdl.WSDLMetadataParser;

import org.apache.commons.lang.StringUtils;

/**
 * Has no instance fields, so each call keeps its working state in local maps and in the plugin
 * context it creates.
 */
public class WSDLRegenerationServiceImpl implements WSDLRegenerationService {

    /** feature name marking an adapter as supporting wsdl regeneration */
    public static final String SUPPORT_REGENERATION_FEATURE_KEY = "sdk.wsdl.regeneration";
    /**
     * Service-context key read by createAdapterPluginContext. When its value is a non-empty
     * string, that string is passed to AdapterPluginContextFactory.newInstance(String) in place of
     * the default factory; only the isInbound overload goes through that helper.
     */
    public static final String ADAPTER_PLUIGN_CONTEXT_FACTORY = "ADAPTER_PLUIGN_CONTEXT_FACTORY";

    /* (non-Javadoc)
     * @see oracle.cloud.connectivity.services.WSDLRegenerationService#regenerateWSDL(oracle.cloud.connectivity.ApplicationInstance, java.io.File, java.io.File)
     */
    @Override
    public void regenerateWSDL(ApplicationInstance instance,
        File wsdlFile,
        File jcaFile) throws ConnectivityServiceException {
        // Passes a null misc file, so the four-argument version builds an empty misc list and
        // deletes no old misc files.
        regenerateWSDL(instance, wsdlFile, jcaFile, null);
    }
        
    /* (non-Javadoc)
     * @see oracle.cloud.connectivity.services.WSDLRegenerationService#regenerateWSDL(oracle.cloud.connectivity.ApplicationInstance, java.io.File, java.io.File, java.io.File)
     */
    @Override
    public void regenerateWSDL(ApplicationInstance instance,
        File wsdlFile,
        File jcaFile,
        File miscFile) throws ConnectivityServiceException {
        
        // Both lists are filled by ArtifactsRegenerationUtil under the "REQUEST" key, with the
        // artifact types "JCA" and "WSDL" respectively.
        List<CloudAdapterArtifact> jcaList = new ArrayList<CloudAdapterArtifact>();
        // The WSDL list gets the single WSDL file being replaced. Its bytes are overwritten in
        // place once regeneration completes.
        List<CloudAdapterArtifact> wsdlList = new ArrayList<CloudAdapterArtifact>();
        // Only IOException is caught here; ConnectivityServiceException thrown by the delegate
        // passes straight through to the caller.
        try {

            // jca file
            ArtifactsRegenerationUtil.addToArtifactList(jcaList, 
                "REQUEST", 
                "JCA",
                jcaFile,
                null);

            // WSDL file
            ArtifactsRegenerationUtil.addToArtifactList(wsdlList, 
                "REQUEST", 
                "WSDL",
                wsdlFile,
                null);
                
            // misc file
            List<CloudAdapterArtifact> miscList = new ArrayList<CloudAdapterArtifact>();
            // miscFile is only tested for null here. The misc list is collected from the WSDL
            // file's parent directory, with the WSDL file's own name passed as the last argument.
            if (miscFile != null) {
                ArtifactsRegenerationUtil.addToArtifactList(miscList, 
                    "REQUEST", 
                    "MISC",
                    wsdlFile.getParentFile(),
                    wsdlFile.getName()
                    );
            }        

            // package them up
            String refPath = jcaFile.getAbsolutePath();
            // Takes the text between the last "/" and the last "." of the JCA path, e.g.
            // "/flows/OrderRef.jca" gives "OrderRef". A path with no "/" starts at index 0. A path
            // with no "." throws StringIndexOutOfBoundsException, which the IOException handler
            // does not catch.
            String referenceName = refPath.substring(refPath.lastIndexOf("/")+1, refPath.lastIndexOf("."));
            // The reference name becomes the artifacts' reference name, which the delegate uses
            // for the plugin context and for the per-prefix binding names.
            CloudAdapterArtifacts artifacts = new CloudAdapterArtifacts(
                jcaList, wsdlList, miscList, referenceName);
  
            // regenerate the wsdl
            regenerateWSDL(instance, artifacts);
    
            // delete old misc
            for (CloudAdapterArtifact artifact : miscList) {
                // Old misc files are deleted only after regeneration has returned, so a failed
                // regeneration leaves the disk untouched. Files.delete throws NoSuchFileException,
                // an IOException, if a listed file is already gone.
                Files.delete(new File(wsdlFile.getParentFile().toString() +File.separator+artifact.getInternalRefName()).toPath());
            }    
            
            // replace the wsdl(s)
            Files.write(wsdlFile.toPath(), 
                artifacts.getGeneratedArtifacts().get("WSDL").get(0).getBytes(),  
                StandardOpenOption.WRITE,  
                StandardOpenOption.CREATE,  
                StandardOpenOption.TRUNCATE_EXISTING);
            
            // create new misc
            for (CloudAdapterArtifact miscArtifact : artifacts.getGeneratedArtifacts().get("MISC")) {
                // Each regenerated MISC artifact is written beside the WSDL under its internal ref
                // name. The loop needs a "MISC" entry in the generated map, and the two-argument
                // overload stores one only when it has a misc output strategy.
                Files.write(new File(wsdlFile.getParentFile().toString() +File.separator+miscArtifact.getInternalRefName()).toPath(), 
                    miscArtifact.getBytes(),  
                    StandardOpenOption.WRITE,  
                    StandardOpenOption.CREATE,  
                    StandardOpenOption.TRUNCATE_EXISTING);
            } 
        }
        catch(IOException iex) {
            // Keeps the IOException message and cause, so the caller sees the original failure
            // text.
            ConnectivityServiceException ex = new ConnectivityServiceException(iex.getMessage(), iex);
            // log the error
            try {
                // Logging is best effort. No context means no log, and any exception while logging
                // is swallowed, so the wrapped exception below is still the one thrown.
                ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
                if (serviceContext != null) {
                    Logger logger = serviceContext.getLogger();
                    logger.severe(ex.getMessage());
                }
            }
            catch (Exception ex1) {
                
            }
            // Rethrown after logging; files may already be partly deleted or written at this
            // point.
            throw ex;
            
        }
        

    }
    
    /**
     * Direction-aware variant. Compared with the two-argument overload it honours a custom
     * plugin-context factory and sets "UIIsInbound" and a regeneration-mode flag. It also loads
     * metadata with true, trims the application model to the generated port type, copies plugin
     * version properties, and parses the regenerated WSDL leniently. The regeneration flag and the
     * "adapterContext" entry are cleared in finally.
     */
    @Override
    public void regenerateWSDL(ApplicationInstance instance, 
        CloudAdapterArtifacts artifacts,
        boolean isInbound) throws ConnectivityServiceException {
        
        // With no context bound to the thread the call returns silently and the artifacts receive
        // no generated output.
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext == null) {
            return;
        }
        
        // The context logger is used for every message below and is passed to
        // logErrorMessageAndThrowException.
        Logger logger = serviceContext.getLogger();
        
        // check if the feature is supported
        if (!supportsRegeneration(instance)) {
            // An adapter without the enabled regeneration feature only produces warnings;
            // regeneration still goes ahead.
            logger.warning("********************************************************************************************");
            logger.warning("The adapter "+instance.getApplicationTypeRef()+" does not support wsdl regeneration.");
            logger.warning("The wsdl regeneration may cause unknown issues for this adapter.");
            logger.warning("********************************************************************************************");
        }
        
        // Declared outside the try so the finally block can reset the regeneration flag on it,
        // including when an exception is thrown.
        AdapterPluginContext pluginContext = null;
        try {
            // create a ConnectivityServiceFactory
            ConnectivityServiceFactory factory = new ConnectivityServiceFactory(serviceContext);
            
            // Resolves the instance's application type. Its name, together with the reference
            // name, is what the plugin context is created for.
            ApplicationType applicationType = ArtifactsRegenerationUtil.getApplicationType(
                serviceContext, instance.getApplicationTypeRef());
            
            // The reference name is restored as the binding name after each per-prefix step that
            // temporarily replaces it.
            String referenceName = artifacts.getReferenceName();
            // create adapter plugin context
            pluginContext = createAdapterPluginContext(
                    serviceContext, applicationType.getName(), referenceName);
            // Ensure any generated artifacts have access to the pluginContext
            if (artifacts != null) {
                // Giving the artifacts the plugin context lets generated artifacts reach the same
                // context objects used for generation.
                logger.log(Level.FINE, "Setting pluginContext on artifacts");
                artifacts.setAdapterPluginContext(pluginContext);
            }
            
            // put the adapter context into service context for future usage
            serviceContext.setContextObject("adapterContext", pluginContext);
            
            // create a DiscoveryService
            DiscoveryService discovery = factory.getDiscoveryService(instance);

            // Connection properties to use from application instance
            CloudConnection cloudConnection = discovery.getConnection();
            // Must be stored before syncConnectionProperties, which reads the connection back from
            // the "adapterConnection" key.
            pluginContext.setContextObject("adapterConnection", cloudConnection);
            
            // just make sure that we have the restored connectionProperties, since it may have been overwritten
            syncConnectionProperties(pluginContext);
            
            // set the flow direction
            pluginContext.setContextObject("UIIsInbound", isInbound);
            
            // set the flag for regeneration mode
            pluginContext.setContextObject("cloud.adapter.regenerationMode", true);
            
            // The target WSDL URL is captured before the per-artifact loop, which reloads metadata
            // into this context. It is written back after the loop only if non-blank. The context
            // value wins over the connection property.
            String targetWSDL = (String)pluginContext.getContextObject("targetWSDLURL");
            if (targetWSDL == null) {
                // Fallback to the connection's own "targetWSDLURL" property when the context has
                // none.
                targetWSDL = (String)cloudConnection.getConnectionProperties().getProperty("targetWSDLURL");
            }

            
            // Tranformation Model Builder for all TRs
            @SuppressWarnings("unchecked")
            
            Map<String, TransformationModelBuilder> modelBuilderMap =
                (Map<String, TransformationModelBuilder>)pluginContext.getContextObject("UI_MODEL_BUILDER_MAP");
            
            // An existing builder map from the context is reused and mutated. Otherwise a new one
            // is registered under the same key so later readers of "UI_MODEL_BUILDER_MAP" see the
            // entries added below.
            if (modelBuilderMap == null) {
                modelBuilderMap = new HashMap<String, TransformationModelBuilder>();
                pluginContext.setContextObject("UI_MODEL_BUILDER_MAP", modelBuilderMap);
            }
            
            // Only the request-side WSDL artifacts are processed; each one yields one key prefix.
            List<CloudAdapterArtifact> wsdlArtifactList = ArtifactsRegenerationUtil.getRequestResourceArtifactList("WSDL", artifacts);
            // Maps key prefix to the rebuilt TransformationModel that the generator and the
            // operation-mapping walk use later.
            Map<String, TransformationModel> modelMap = new HashMap<String, TransformationModel>();

            // Maps key prefix to the full WSDL file name, extension included, so the second loop
            // can reset "integrationWSDLName" per prefix.
            Map<String, String> wsdlFileNameMap = new HashMap<String, String>();

            // Map common to each wsdl TR
            Map<String, Definition> targetWSDLDefinitionMap = new HashMap<String, Definition>();
            // Per-prefix snapshots of context objects taken right after that prefix's metadata is
            // loaded. They are needed because the next iteration replaces the same context keys.
            Map<String, SchemaCollection> targetSchemaCollectionMap = new HashMap<String, SchemaCollection>();
            // The per-prefix application model is later exposed to the generator as
            // "targetCloudApplicationModel".
            Map<String, CloudApplicationModel> targetCloudApplicationModelMap = new HashMap<String, CloudApplicationModel>();

            // First pass: load each WSDL's transformation model and record its target metadata.
            // Generation happens in a second pass over the collected prefixes.
            for (CloudAdapterArtifact wsdlArtifact : wsdlArtifactList) {
                
                // Key prefix is the key name before its last "_", e.g. "REQUEST_WSDL" gives
                // "REQUEST". A key without "_" is used whole.
                String artifactKeyPrefix = StringUtils.substringBeforeLast(wsdlArtifact.getKeyName(), "_");
                                               
                // The internal ref name serves as the WSDL file name.
                String wsdlFileName = wsdlArtifact.getInternalRefName();   
                // Strips the last extension, e.g. "Order.wsdl" gives "Order"; a name without "."
                // is kept whole.
                String wsdlFileShortName = StringUtils.substringBeforeLast(wsdlFileName, ".");
                // Set before the model builder metadata is loaded so that load sees the WSDL name
                // of the artifact being processed.
                pluginContext.setContextObject("integrationWSDLName", wsdlFileShortName);
                // Two artifacts with the same prefix overwrite each other here, and the later one
                // wins.
                wsdlFileNameMap.put(artifactKeyPrefix, wsdlFileName);
                
                // Guarded so the message strings are built only when INFO is enabled.
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("Regenerating "+ artifactKeyPrefix +" WSDL artifacts for flow " 
                        + referenceName + " with Connection - " + instance.getInstanceCode() + " STARTED -----");
                    logger.info("Regenerating "+ artifactKeyPrefix +" WSDL file " 
                        + wsdlFileName
                        + " for Connection - " + instance.getInstanceCode());                                            
                }

                // The binding name is switched to the prefix-specific form while this prefix's
                // model is loaded and restored to the plain reference name after the loop.
                pluginContext.setReferenceBindingName(        
                        ArtifactsRegenerationUtil.getFormattedInternalRefName( pluginContext, referenceName, artifactKeyPrefix ));
                
                // get the TMB metadata (model builders)
                Map<TransformationModelBuilder, TransformationModel> tmbMap = 
                        ArtifactsRegenerationUtil.getTransformationModelBuilderMetadata(artifactKeyPrefix, pluginContext, artifacts);

                // this should have been loaded when the mode builder loads its metadata
                targetWSDLDefinitionMap.put(artifactKeyPrefix, (Definition) pluginContext.getContextObject("wsdlDefinition"));
                // Read right after getTransformationModelBuilderMetadata so that it captures the
                // schema collection for this prefix and not a previous one.
                targetSchemaCollectionMap.put(artifactKeyPrefix, (SchemaCollection) pluginContext.getContextObject("schemaCollection"));            
                // Snapshot of the application model in the context after this prefix's load; used
                // as the target model for this prefix during generation.
                targetCloudApplicationModelMap.put(artifactKeyPrefix,(CloudApplicationModel)pluginContext.getContextObject("cloudApplicationModel"));            
                
                // A null or empty result leaves the prefix out of modelBuilderMap, so it is
                // skipped by the generation loop and adds no output.
                if (tmbMap != null && !tmbMap.isEmpty()) {                    
                    // If several builders come back, each one overwrites the entries for the same
                    // prefix and only the last one visited is kept in both maps.
                    for (TransformationModelBuilder tmb: tmbMap.keySet()) {     
                        
                        // Registering the builder under its prefix is what puts the prefix into
                        // the generation loop.
                        modelBuilderMap.put(artifactKeyPrefix, tmb);
                        
                        
                        // Push previously saved options into the context
                        ArtifactsRegenerationUtil.setPersistentGeneratorOptionsToContext(tmbMap.get(tmb), pluginContext);
                        // The model stored here supplies the generator's transformation model and
                        // the operation mappings for this prefix.
                        modelMap.put(artifactKeyPrefix, tmbMap.get(tmb));                                                
                    }
                }
            }
            
            // Restore context with the proper service reference name
            pluginContext.setReferenceBindingName(referenceName);
            // isBlank already rejects null; an empty or whitespace URL is not written back.
            if (targetWSDL != null && !StringUtils.isBlank(targetWSDL)) {
                pluginContext.setContextObject("targetWSDLURL", targetWSDL);
            }

            // Thrown when no WSDL artifact produced a model builder. ConnectivityServiceException
            // is not among the catch clauses, so it propagates directly, and the finally block
            // still clears the flags.
            if (modelBuilderMap.isEmpty()) {
                throw new ConnectivityServiceException("Error:Cannot regenerate WSDL artifacts because the model build map is empty.");
            }
            //Fetch the Generated portType namespace and compare it with objects in the CloudApplicationModel. If there are any objects which do not  
            //belong to the generated portType, remove them from CAM 
            String generatedPortTypeNamespace = ((QName)pluginContext.getContextObject("generatedPortType")).getNamespaceURI();  
            // Assumes the plugin context's model is a CloudApplicationModelImpl; any other
            // implementation causes a ClassCastException.
            CloudApplicationModel orginalCAMModel = pluginContext.getCloudApplicationModel();
            List<CloudDataObjectNode> lsNodes =  ((CloudApplicationModelImpl)orginalCAMModel).getDataObjects();
            for(CloudDataObjectNode obj : lsNodes)
            {
                // Containment, not equality: a node is kept when its namespace contains the
                // generated port type namespace as a substring, e.g. "urn:acme:order:v2" is kept
                // for "urn:acme:order". Nodes that fail this test are removed.
                if(!(obj.getQualifiedName().getNamespaceURI().contains(generatedPortTypeNamespace)))
                    ((CloudApplicationModelImpl)orginalCAMModel).removeDataObject(obj);

            }           
            
            //Copy the version properties from the context onto the connection
            Properties p = (Properties)pluginContext.getContextObject("connectionProperties");
            // The properties held in the context are the restored ones, so their version entries
            // are copied onto the live connection before the context switches to the connection's
            // properties.
            if (p != null) {
              // Each of the three version keys is copied only when present, so a missing key never
              // clears a value already on the connection.
              String v = p.getProperty("pluginVersion");
              if (v != null) {
                cloudConnection.getConnectionProperties().setProperty("pluginVersion", v);
              }
              String adapterPluginVersion = p.getProperty("cloud.adapter.plugin.version");
              if (adapterPluginVersion != null) {
                cloudConnection.getConnectionProperties().setProperty("cloud.adapter.plugin.version", adapterPluginVersion);
              }
              String sdkVersion = p.getProperty("cloud.adapter.sdk.version");
              if (sdkVersion != null) {
                cloudConnection.getConnectionProperties().setProperty("cloud.adapter.sdk.version", sdkVersion);
              }
            }
                      
            //Put the connection's properties into the context
            pluginContext.setContextObject("connectionProperties",
                                           cloudConnection.getConnectionProperties());
     
            
            // The browser is obtained after the context has been prepared, because loading
            // metadata reads the context objects set just below.
            CloudMetadataBrowser cloudMetadataBrowser = discovery.getMetadataBrowser();

            // Filled only after loadMetadata, from the model the reload leaves in the plugin
            // context.
            CloudApplicationModel newSourceCam = null;
            
            // reset the Schema Collection            
            pluginContext.setContextObject("schemaCollection", null);           
            
            // reset the source WSDL
            orginalCAMModel.getSourceArtifacts().clear();

            // use the source WSDL
            pluginContext.setContextObject("wsdlDefinition", null);           
            // Tells the metadata load to reference source schemas. The value is the string "true",
            // not a Boolean.
            pluginContext.setContextObject("referenceSourceSchemas", "true");

            // set the transformation model map into the context
            pluginContext.setContextObject("XFORMATION_MODEL_MAP", modelMap);
            
            // Load up the metadata for modeling
            cloudMetadataBrowser.loadMetadata(true);

            // Stored so later generation steps can reach the browser that holds the reloaded
            // metadata.
            pluginContext.setContextObject("UIMetadataBrowser", cloudMetadataBrowser);            
            
            // The model produced by the reload; its data objects are merged into each regenerated
            // model below.
            newSourceCam = pluginContext.getCloudApplicationModel();
                  
            // A single generator instance is reused for every prefix; its outputs and model are
            // reset at the top of each iteration.
            RuntimeMetadataGenerator runtimeMetadataGenerator = 
                            discovery.getRuntimeMetadataGenerator();
            
            // the wsdl output (set only once)
            ByteArrayResourceCreationStrategy outputWsdlRcs = ArtifactsRegenerationUtil.getOutputResourceCreationStrategy("WSDL");

            // retrieve and set the misc
            ByteArrayResourceCreationStrategy outputMiscRcs = ArtifactsRegenerationUtil.getOutputResourceCreationStrategy("MISC", artifacts);
            // Request-side misc artifacts. Entries whose schema document is regenerated are
            // replaced below, and the whole list becomes the MISC output.
            List<CloudAdapterArtifact> miscArtifactList = ArtifactsRegenerationUtil.getRequestResourceArtifactList("MISC", artifacts);
                        
            // keep track of the WSDLs
            List<CloudAdapterArtifact> newWSDLArtifactList = new ArrayList<CloudAdapterArtifact>();
            
            // the schema collection of the source CAM
            Map<String, Object> sourceArtifactsMap = newSourceCam.getSourceArtifacts();
            // May be null. When present it replaces the per-prefix target schema collection as the
            // schema collection the generator sees.
            SchemaCollection sourceSchemaCollection = (SchemaCollection)sourceArtifactsMap.get("schemaCollection");

            // Second pass: one generate() per prefix, with all prefixes sharing the same output
            // strategies.
            for (String artifactKeyPrefix : modelBuilderMap.keySet()){ 
                
                // outputWsdlRcs is typed as ByteArrayResourceCreationStrategy, so the instanceof
                // test holds whenever it is non-null.
                if (outputWsdlRcs != null) {

                    if (outputWsdlRcs instanceof ByteArrayResourceCreationStrategy) {
                        // update each of the key names for each wsdl
                        ArtifactsRegenerationUtil.updateKeyName(outputWsdlRcs, artifactKeyPrefix);
                    }
                    // The key name must be updated before generate() so this prefix's WSDL can be
                    // found by prefix afterwards.
                    runtimeMetadataGenerator.setWSDLResourceOutput(outputWsdlRcs);
                }
                else {
                    // Thrown on the first iteration if no WSDL output strategy exists, before
                    // anything is generated.
                    throw new ConnectivityServiceException("Error: Cannot regenerate the wsdl because there is no output for wsdl artifact.");
                }
                               
                if (outputMiscRcs != null) {
                    
                    // update each of the key names for each wsdl
                    ArtifactsRegenerationUtil.updateKeyName(outputMiscRcs, artifactKeyPrefix);
                    
                    // Misc output is optional; without it the generator receives no miscellaneous
                    // output.
                    runtimeMetadataGenerator.setMiscellaneousOutput(outputMiscRcs);                    
                }
                
                // skip generating the JCA file
                runtimeMetadataGenerator.setJCAResourceOutput(
                        ArtifactsRegenerationUtil.getOutputResourceCreationStrategy("JCA"));
                
                // get the model
                runtimeMetadataGenerator.setTransformationModel(modelMap.get(artifactKeyPrefix));
                
                // set the connection
                runtimeMetadataGenerator.setConnection(cloudConnection);

                // Set on every iteration together with the JCA output, so the generator receives a
                // JCA strategy but is told to skip JCA output.
                pluginContext.setContextObject("skipJCAGeneration", "true");

                // generate the wsdl                      

                // use the wsdl filename vs the key name
                String wsdlFileName = wsdlFileNameMap.get(artifactKeyPrefix);
                // Uses the recorded file name without its extension, e.g. "Order.wsdl" gives
                // "Order", so the regenerated WSDL keeps the input's name.
                pluginContext.setContextObject("integrationWSDLName", 
                        StringUtils.substringBeforeLast(wsdlFileName, "."));                                            

                // Prefix-specific binding name for this generate(); reset to the plain reference
                // name after the loop.
                pluginContext.setReferenceBindingName(                
                        ArtifactsRegenerationUtil.getFormattedInternalRefName( pluginContext, referenceName, artifactKeyPrefix ));                
                
                // Falls back to the schema collection captured for this prefix when the reloaded
                // source model carries none.
                if (sourceSchemaCollection == null) {
                    //set the target schema collection if it is reference input else
                    pluginContext.setContextObject("schemaCollection", targetSchemaCollectionMap.get(artifactKeyPrefix));
                }
                else {
                    // The same source schema collection is used for every prefix.
                    pluginContext.setContextObject("schemaCollection", sourceSchemaCollection);                    
                }
                // Per-prefix model and definition captured in the first pass; the definition is
                // set under both keys.
                CloudApplicationModel originalCam = targetCloudApplicationModelMap.get(artifactKeyPrefix);
                pluginContext.setContextObject("targetCloudApplicationModel", originalCam);
                Definition targetWSDLDef = targetWSDLDefinitionMap.get(artifactKeyPrefix);
                pluginContext.setContextObject("targetWSDLDefinition", targetWSDLDef);
                // Replaces the null "wsdlDefinition" set before the reload with this prefix's
                // target definition.
                pluginContext.setContextObject("wsdlDefinition", targetWSDLDef);
                
                // Writes the regenerated WSDL (and misc, if configured) into the shared output
                // strategies under the current key name.
                runtimeMetadataGenerator.generate();

                                              
                // get the wsdl
                CloudAdapterArtifact wsdlArtifact  = ArtifactsRegenerationUtil.getRequestResourceArtifact(
                    artifactKeyPrefix, "WSDL", outputWsdlRcs.getArtifacts());

                // A fresh model is built only from the regenerated WSDL, separate from the
                // reloaded source model.
                CloudApplicationModel newCam = new oracle.tip.tools.ide.adapters.cloud.impl.metadata.CloudApplicationModelImpl();
                // Registers the regenerated WSDL artifact as this model's source under the prefix.
                newCam.addSourceArtifact(artifactKeyPrefix, wsdlArtifact);
                // These bytes are both parsed and returned as the new WSDL artifact, so the output
                // holds exactly what the generator produced.
                byte[] wsdlByteArray = wsdlArtifact.getBytes();
                // Parsing is best effort in this variant: any Throwable is logged and ignored, and
                // newCam may stay partly filled for the merge and reload below.
                try {

                    // The cast assumes the parser registered for "application/wsdl+xml" is a
                    // WSDLMetadataParser.
                    WSDLMetadataParser wsdlMetadataParser =  (WSDLMetadataParser)
                    MetadataParserRegistry.getParser("application/wsdl+xml");
                    
                    Definition wsdlDefinition = wsdlMetadataParser.parseDefinition(null, new ByteArrayInputStream(wsdlByteArray), cloudConnection.getConnectionProperties());
                    
                    wsdlMetadataParser.processMetadata(newCam, wsdlDefinition);
                }
                catch (Throwable t) {
                    // The failure message goes to WARNING; the stack trace appears only when FINE
                    // is enabled.
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.warning("Cannot parse the regenerate wsdl file because of the exception as below: " + t.getMessage());
                        logger.warning("But we should be fine to safely ignore the exception.");                        
                    }
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Stack trace of the ignored exception", t);
                    }
                }
                // the Operation Mapping List from the metadata mapper model used by this wsdl
                List<OperationMapping> operationMappingList = modelMap.get(artifactKeyPrefix).getOperationMappings(); 
                
                // get the input names
                List<QName>  operationReqObjectQNameList = new ArrayList<QName>();
                // Collects the target data object QName of every request-type mapping of every
                // operation, e.g. two operations with one request mapping each give two names.
                for (OperationMapping operationMapping: operationMappingList) {
                    List<TypeMapping> typeMappingList= operationMapping.getRequestObjectMappings();
                    for (TypeMapping typeMapping: typeMappingList){
                        QName typeQName = typeMapping.getTargetDataObject().getQualifiedName();
                        operationReqObjectQNameList.add(typeQName);
                    }
                }

                // the schema collection of the target wsdl
                SchemaCollection schemaCollection = ArtifactsRegenerationUtil.getSchemaCollection(targetWSDLDef);

                // combine the cloude data objects
                ArtifactsRegenerationUtil.combineCloudDataObjects(newSourceCam, newCam);                
                // Starts empty for each prefix and is passed to reloadNode along with the request
                // names.
                List<QName> loadedQName = new ArrayList<QName>();

                // reload the request nodes
                Map<String, SchemaSchemaElement> generatedSchemaElements = new HashMap<String, SchemaSchemaElement>();
                // Reloads the request nodes from the target WSDL's schema collection into the new
                // model. generatedSchemaElements starts empty and is not read afterwards.
                ArtifactsRegenerationUtil.reloadNode(schemaCollection, newCam,
                    operationReqObjectQNameList, loadedQName, generatedSchemaElements);
 
                // add to the wsdl list
                ArtifactsRegenerationUtil.addToArtifactList(newWSDLArtifactList, artifactKeyPrefix, "WSDL",
                    wsdlFileNameMap.get(artifactKeyPrefix), wsdlByteArray, null);
                   
                // Misc replacement runs only when the misc output actually produced artifacts.
                if (ArtifactsRegenerationUtil.hasMiscArtifacts(outputMiscRcs)) {
                
                    // replace all of the misc
                    Iterator<SchemaSchemaElement> schemaElemItr = schemaCollection.getAllSchemaElements();
                    // for each of the schemaElements check if the doc id exists
                    while(schemaElemItr.hasNext()) {
                        // Only schema elements with a document id correspond to separate misc
                        // documents; inline schemas with a null id are skipped.
                        SchemaSchemaElement schemaElement = schemaElemItr.next();
                        String docId = schemaElement.getDocId();
                        if (docId != null) {
                            byte[] miscBytes = 
                                ArtifactsRegenerationUtil.getBytesFromNode(schemaElement.getDoc());
                            // new URL on the document id throws MalformedURLException for a
                            // non-URL id, which is reported as ERR_PARSING_ERROR.
                            ArtifactsRegenerationUtil.replaceArtifactList(
                                        miscArtifactList, artifactKeyPrefix, "MISC", 
                                        schemaElement.getSchemaLocation(), miscBytes, new URL(schemaElement.getDocId()));
                        }
                    }
                    
                    
                }
                
            }

            // reset the reference
            pluginContext.setReferenceBindingName(referenceName);


            // set the output
            artifacts.getGeneratedArtifacts().put("WSDL", newWSDLArtifactList);

            ArtifactsRegenerationUtil.getRequestResourceArtifact("REQUEST", "WSDL", artifacts);

            // Without a misc output strategy the generated map receives no MISC entry, which the
            // file-based caller's misc loop depends on.
            if (outputMiscRcs != null) {
                // Overwrite the original misc
                artifacts.getGeneratedArtifacts().put("MISC", miscArtifactList);
            }
        }
        catch(CloudApplicationAdapterException caaex) {
            // Each handler logs and throws through logErrorMessageAndThrowException, so none of
            // these catch blocks returns normally.
            logErrorMessageAndThrowException(caaex, logger, CloudAdapterErrorCode.ERR_APPLICATION_ERROR, instance);
        }
        catch(MalformedURLException muex) {
            // Caught before IOException, its superclass, so malformed URLs map to the parsing
            // error and not to the host-unreachable error.
            logErrorMessageAndThrowException(muex, logger, CloudAdapterErrorCode.ERR_PARSING_ERROR, instance);
        }
        catch(IOException iex) {
            // Any other I/O failure is reported as ERR_HOST_UNREACHABLE.
            logErrorMessageAndThrowException(iex, logger, CloudAdapterErrorCode.ERR_HOST_UNREACHABLE, instance);
        } finally {
            // Runs on success and on failure, so the plugin context is not left in regeneration
            // mode.
            if (pluginContext != null) {
                pluginContext.setContextObject("cloud.adapter.regenerationMode", null);
            }
            // serviceContext is always non-null here, because a null context returned before the
            // try.
            if (serviceContext != null) {
                serviceContext.setContextObject("adapterContext", null);
            }
        }
        
    }

    /**
     * Create an AdapterPluginContext for the given serviceContext.
     * This will use a custom AdapterPluginContextFactory implementation
     * if one is provided in the service context using ADAPTER_PLUIGN_CONTEXT_FACTORY
     * key.
     * @param serviceContext
     * @param applicationName
     * @param referenceName
     * @return the created plugin context
     * @throws CloudApplicationAdapterException
     */
    private AdapterPluginContext createAdapterPluginContext(
            ConnectivityServiceContext serviceContext, 
            String applicationName, String referenceName) throws CloudApplicationAdapterException{
        // The service context value is cast to String, so it must be a String or null; null and ""
        // both select the default factory.
        String contextFactory = (String)serviceContext.getContextObject(ADAPTER_PLUIGN_CONTEXT_FACTORY);
        AdapterPluginContextFactory adapterPluginContextFactory = null;
        if (StringUtils.isEmpty(contextFactory)) {
            adapterPluginContextFactory = AdapterPluginContextFactory.newInstance();
        }
        else {
            adapterPluginContextFactory = AdapterPluginContextFactory.newInstance(contextFactory);
        }
        // The third argument is passed as null in every caller in this class.
        return adapterPluginContextFactory.createAdapterPluginContext(applicationName, referenceName, null);
    }

    /* (non-Javadoc)
     * @see oracle.cloud.connectivity.services.WSDLRegenerationService#regenerateWSDL(oracle.cloud.connectivity.ApplicationInstance, oracle.tip.tools.adapters.cloud.api.CloudAdapterArtifacts)
     */
    @Override
    public void regenerateWSDL(ApplicationInstance instance, 
        CloudAdapterArtifacts artifacts) throws ConnectivityServiceException {
        
        // Plain variant. It uses the default plugin-context factory, takes WSDL names from
        // artifact URLs, loads metadata with false, parses the regenerated WSDL strictly, and
        // keeps each input WSDL URL on the new artifact. It has no finally block, so
        // "adapterContext" stays set in the service context after the call.
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext == null) {
            return;
        }
        
        Logger logger = serviceContext.getLogger();
        // Local to the try; nothing is reset on it afterwards.
        AdapterPluginContext pluginContext = null;
        try {
            // create a ConnectivityServiceFactory
            ConnectivityServiceFactory factory = new ConnectivityServiceFactory(serviceContext);
            
            ApplicationType applicationType = ArtifactsRegenerationUtil.getApplicationType(
                serviceContext, instance.getApplicationTypeRef());
            
            String referenceName = artifacts.getReferenceName();
            // create a AdapterPluginContext
            pluginContext = AdapterPluginContextFactory.newInstance().createAdapterPluginContext(applicationType.getName(), referenceName, null);
            
            // put the adapter context into service context for future usage
            serviceContext.setContextObject("adapterContext", pluginContext);
            
            // create a DiscoveryService
            DiscoveryService discovery = factory.getDiscoveryService(instance);

            // Connection properties to use from application instance
            CloudConnection cloudConnection = discovery.getConnection();
            // Stored before syncConnectionProperties, which reads it back from this key.
            pluginContext.setContextObject("adapterConnection", cloudConnection);
            
            // just make sure that we have the restored connectionProperties, since it may have been overwritten
            syncConnectionProperties(pluginContext);
            
            // Tranformation Model Builder for all TRs
            @SuppressWarnings("unchecked")
            
            Map<String, TransformationModelBuilder> modelBuilderMap =
                (Map<String, TransformationModelBuilder>)pluginContext.getContextObject("UI_MODEL_BUILDER_MAP");
            
            // Reuses or registers the shared builder map, as in the direction-aware variant.
            if (modelBuilderMap == null) {
                modelBuilderMap = new HashMap<String, TransformationModelBuilder>();
                pluginContext.setContextObject("UI_MODEL_BUILDER_MAP", modelBuilderMap);
            }
            
            // Each request WSDL artifact provides a key prefix and a URL here.
            List<CloudAdapterArtifact> wsdlArtifactList = ArtifactsRegenerationUtil.getRequestResourceArtifactList("WSDL", artifacts);
            Map<String, TransformationModel> modelMap = new HashMap<String, TransformationModel>();

            // save the wsdl url
            Map<String, URL> wsdlURLMap = new HashMap<String, URL>();
            // Holds the full file name with extension, taken from the artifact URL.
            Map<String, String> wsdlFileNameMap = new HashMap<String, String>();

            // Map common to each wsdl TR
            Map<String, Definition> targetWSDLDefinitionMap = new HashMap<String, Definition>();            
            // Per-prefix schema collections captured right after each prefix's model metadata is
            // loaded.
            Map<String, SchemaCollection> targetSchemaCollectionMap = new HashMap<String, SchemaCollection>();

            // First pass: load models and snapshot per-prefix target metadata; generation follows
            // in the second loop.
            for (CloudAdapterArtifact wsdlArtifact : wsdlArtifactList) {
                
                // Same prefix rule as above: the key name before its last "_".
                String artifactKeyPrefix = StringUtils.substringBeforeLast(wsdlArtifact.getKeyName(), "_");
                
                // The artifact must carry a URL; it is also kept so the regenerated artifact gets
                // the same URL.
                URL inputWsdlUrl = wsdlArtifact.getUrl();    

                // save the wsdl url
                wsdlURLMap.put(artifactKeyPrefix, inputWsdlUrl);
                
                // File(URI) accepts only hierarchical "file:" URIs; other schemes throw
                // IllegalArgumentException, and invalid syntax throws URISyntaxException, which is
                // reported as a parsing error.
                File wsdlFile = new File(inputWsdlUrl.toURI());
                // Only the last path segment is used as the name, e.g. ".../wsdl/Order.wsdl" gives
                // "Order.wsdl".
                String wsdlFileName = wsdlFile.getName();
                String wsdlFileShortName = StringUtils.substringBeforeLast(wsdlFileName, ".");
                pluginContext.setContextObject("integrationWSDLName", wsdlFileShortName);
                // Keyed by prefix, so duplicate prefixes keep the last file name.
                wsdlFileNameMap.put(artifactKeyPrefix, wsdlFileName);
                                                
                // INFO-guarded, as in the other variants.
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("Regenerating "+ artifactKeyPrefix +" WSDL artifacts for flow " 
                        + referenceName + " with Connection - " + instance.getInstanceCode() + " STARTED -----");
                    logger.info("Regenerating "+ artifactKeyPrefix +" WSDL file " 
                        + inputWsdlUrl.toString()
                        + " for Connection - " + instance.getInstanceCode());                        
                }
                
                // Prefix-specific binding name while this prefix's model is loaded.
                pluginContext.setReferenceBindingName(        
                        ArtifactsRegenerationUtil.getFormattedInternalRefName( pluginContext, referenceName, artifactKeyPrefix ));
                
                // get the TMB metadata (model builders)
                Map<TransformationModelBuilder, TransformationModel> tmbMap = 
                        ArtifactsRegenerationUtil.getTransformationModelBuilderMetadata(artifactKeyPrefix, pluginContext, artifacts);

                // this should have been loaded when the mode builder loads its metadata
                targetWSDLDefinitionMap.put(artifactKeyPrefix, (Definition) pluginContext.getContextObject("wsdlDefinition"));
                // Captured before the next iteration's load replaces "schemaCollection" in the
                // context.
                targetSchemaCollectionMap.put(artifactKeyPrefix, (SchemaCollection) pluginContext.getContextObject("schemaCollection"));
                
                // Prefixes without builder metadata are left out of generation.
                if (tmbMap != null && !tmbMap.isEmpty()) {                    
                    for (TransformationModelBuilder tmb: tmbMap.keySet()) {     
                        
                        // The last builder visited for a prefix wins in both maps.
                        modelBuilderMap.put(artifactKeyPrefix, tmb);
                        
                        // Push previously saved options into the context
                        ArtifactsRegenerationUtil.setPersistentGeneratorOptionsToContext(tmbMap.get(tmb), pluginContext);
                        // The stored model drives both generation and the request-name walk for
                        // this prefix.
                        modelMap.put(artifactKeyPrefix, tmbMap.get(tmb));                                                
                    }
                }
            }
            
            // Restore context with the proper service reference name
            pluginContext.setReferenceBindingName(referenceName);

            // With no builders there is nothing to generate; this exception is not caught below
            // and reaches the caller directly.
            if (modelBuilderMap.isEmpty()) {
                throw new ConnectivityServiceException("Error:Cannot regenerate WSDL artifacts because the model build map is empty.");
            }
            // Loaded with false here, unlike the direction-aware variant, which passes true.
            CloudMetadataBrowser cloudMetadataBrowser = discovery.getMetadataBrowser();
            // Loading happens after all per-prefix models have been built.
            cloudMetadataBrowser.loadMetadata(false);
            
            // One generator is reused for all prefixes.
            RuntimeMetadataGenerator runtimeMetadataGenerator = 
                            discovery.getRuntimeMetadataGenerator();
            
            // the wsdl output (set only once)
            ByteArrayResourceCreationStrategy outputWsdlRcs = ArtifactsRegenerationUtil.getOutputResourceCreationStrategy("WSDL");

            // retrieve and set the misc
            ByteArrayResourceCreationStrategy outputMiscRcs = ArtifactsRegenerationUtil.getOutputResourceCreationStrategy("MISC", artifacts);
            // Misc artifacts that the second loop replaces entry by entry and finally stores as
            // the MISC output.
            List<CloudAdapterArtifact> miscArtifactList = ArtifactsRegenerationUtil.getRequestResourceArtifactList("MISC", artifacts);
                        
            // keep track of the WSDLs
            List<CloudAdapterArtifact> newWSDLArtifactList = new ArrayList<CloudAdapterArtifact>();

            // the schema collection currently in the context
            SchemaCollection sourceSchemaCollection = (SchemaCollection)pluginContext.getContextObject("schemaCollection");            
            
            // The loop body mirrors the direction-aware variant, except that parsing is not
            // guarded and no target model or definition is pushed into the context.
            for (String artifactKeyPrefix : modelBuilderMap.keySet()){ 
                
                // Non-null is required; otherwise the first iteration throws before generating.
                if (outputWsdlRcs != null) {

                    // Always true when non-null, given the declared type.
                    if (outputWsdlRcs instanceof ByteArrayResourceCreationStrategy) {
                        // update each of the key names for each wsdl
                        ArtifactsRegenerationUtil.updateKeyName(outputWsdlRcs, artifactKeyPrefix);
                    }
                    // The shared strategy accumulates one WSDL per prefix, told apart by the
                    // updated key name.
                    runtimeMetadataGenerator.setWSDLResourceOutput(outputWsdlRcs);
                }
                else {
                    // Thrown when the output strategy lookup returned null.
                    throw new ConnectivityServiceException("Error: Cannot regenerate the wsdl because there is no output for wsdl artifact.");
                }
                               
                // Misc output is optional and shares the same per-prefix key update.
                if (outputMiscRcs != null) {
                    
                    // update each of the key names for each wsdl
                    ArtifactsRegenerationUtil.updateKeyName(outputMiscRcs, artifactKeyPrefix);
                    
                    // Same misc strategy for every prefix.
                    runtimeMetadataGenerator.setMiscellaneousOutput(outputMiscRcs);                    
                }
                
                // skip generating the JCA file
                runtimeMetadataGenerator.setJCAResourceOutput(
                        ArtifactsRegenerationUtil.getOutputResourceCreationStrategy("JCA"));
                
                // get the model
                runtimeMetadataGenerator.setTransformationModel(modelMap.get(artifactKeyPrefix));
                
                // set the connection
                runtimeMetadataGenerator.setConnection(cloudConnection);
                
                // JCA output is configured but skipped through this flag.
                pluginContext.setContextObject("skipJCAGeneration", "true");

                // generate the wsdl                      

                // use the wsdl filename vs the key name
                String wsdlFileName = wsdlFileNameMap.get(artifactKeyPrefix);
                // WSDL name without its extension, e.g. "Order.wsdl" gives "Order".
                pluginContext.setContextObject("integrationWSDLName", 
                        StringUtils.substringBeforeLast(wsdlFileName, "."));                                            
                // Prefix-specific binding name for generation.
                pluginContext.setReferenceBindingName(
                        ArtifactsRegenerationUtil.getFormattedInternalRefName( pluginContext, referenceName, artifactKeyPrefix ));
                
                // Every prefix gets the schema collection that was in the context after the
                // metadata load, not the per-prefix snapshot.
                pluginContext.setContextObject("schemaCollection", sourceSchemaCollection);
                
                // Output goes into the shared strategies under this prefix's key name.
                runtimeMetadataGenerator.generate();
                                              
                // get the wsdl
                CloudAdapterArtifact wsdlArtifact  = ArtifactsRegenerationUtil.getRequestResourceArtifact(artifactKeyPrefix, "WSDL", outputWsdlRcs.getArtifacts());

                // Parsed without a guard here, so a WSDLException from parseDefinition ends the
                // whole call as an application error.
                byte[] wsdlByteArray = wsdlArtifact.getBytes();
                // The cast assumes the registered WSDL parser is a WSDLMetadataParser.
                WSDLMetadataParser wsdlMetadataParser =  (WSDLMetadataParser)
                MetadataParserRegistry.getParser("application/wsdl+xml");

                Definition wsdlDefinition = wsdlMetadataParser.parseDefinition(null, new ByteArrayInputStream(wsdlByteArray), cloudConnection.getConnectionProperties());
                        
                // Fresh model filled only from the regenerated definition.
                CloudApplicationModel newCam = new oracle.tip.tools.ide.adapters.cloud.impl.metadata.CloudApplicationModelImpl();
                                              
                // Parse the new wsdl and save it to the cam
                wsdlMetadataParser.processMetadata(newCam, wsdlDefinition);                
                
                // The definition snapshot is read but not pushed into the context in this variant.
                Definition targetWSDLDef = targetWSDLDefinitionMap.get(artifactKeyPrefix);                
                // Per-prefix schema collection used for reloading the request nodes and for the
                // misc documents.
                SchemaCollection targetSchemaCollection = targetSchemaCollectionMap.get(artifactKeyPrefix);
               
                // the Operation Mapping List from the metadata mapper model used by this wsdl
                List<OperationMapping> operationMappingList = modelMap.get(artifactKeyPrefix).getOperationMappings(); 
                
                // get the input names
                List<QName>  operationReqObjectQNameList = new ArrayList<QName>();
                // Gathers each request mapping's target data object name across all operations of
                // this prefix's model.
                for (OperationMapping operationMapping: operationMappingList) {
                    List<TypeMapping> typeMappingList= operationMapping.getRequestObjectMappings();
                    for (TypeMapping typeMapping: typeMappingList){
                        QName typeQName = typeMapping.getTargetDataObject().getQualifiedName();
                        operationReqObjectQNameList.add(typeQName);
                    }
                }              
                // Starts empty per prefix and is passed to reloadNode.
                List<QName> loadedQNameList = new ArrayList<QName>();

                // reload the request nodes
                Map<String, SchemaSchemaElement> generatedSchemaElements = new HashMap<String, SchemaSchemaElement>();
                // Reloads the request nodes into the new model from this prefix's target schema
                // collection.
                ArtifactsRegenerationUtil.reloadNode(targetSchemaCollection, newCam, operationReqObjectQNameList, 
                    loadedQNameList, generatedSchemaElements);
 
                // add to the wsdl list                
                ArtifactsRegenerationUtil.addToArtifactList(newWSDLArtifactList, artifactKeyPrefix, "WSDL",
                    wsdlFileNameMap.get(artifactKeyPrefix), wsdlByteArray, wsdlURLMap.get(artifactKeyPrefix));
                
                                          
                // Misc replacement is skipped when the misc output produced nothing.
                if (ArtifactsRegenerationUtil.hasMiscArtifacts(outputMiscRcs)) {
                
                    // replace all of the misc
                    Iterator<SchemaSchemaElement> schemaElemItr = targetSchemaCollection.getAllSchemaElements();
                    // for each of the schemaElements check if the doc id exists
                    while(schemaElemItr.hasNext()) {
                        // Walks every schema element of the target collection.
                        SchemaSchemaElement schemaElement = schemaElemItr.next();
                        String docId = schemaElement.getDocId();
                        // Elements without a document id are skipped.
                        if (docId != null) {
                            byte[] miscBytes = 
                                ArtifactsRegenerationUtil.getBytesFromNode(schemaElement.getDoc());
                            // Replaces the misc entry with the regenerated bytes; a non-URL
                            // document id throws MalformedURLException.
                            ArtifactsRegenerationUtil.replaceArtifactList(
                                        miscArtifactList, artifactKeyPrefix, "MISC", 
                                        schemaElement.getSchemaLocation(), miscBytes, new URL(schemaElement.getDocId()));
                        }
                    }
                }
            }

            // reset the reference
            pluginContext.setReferenceBindingName(referenceName);
             
            // set the output
            artifacts.getGeneratedArtifacts().put("WSDL", newWSDLArtifactList);                
            
            // With no misc strategy the artifacts' generated map gets no MISC entry.
            if (outputMiscRcs != null) {
                // Overwrite the original misc
                artifacts.getGeneratedArtifacts().put("MISC", miscArtifactList);
            }          
        }
        catch(WSDLException wex) {
                // Comes only from the unguarded parse of the regenerated WSDL above.
                logErrorMessageAndThrowException(wex, logger, CloudAdapterErrorCode.ERR_APPLICATION_ERROR, instance);
        }
        catch(CloudApplicationAdapterException caaex) {
            // Adapter failures during loading or generation are reported as application errors.
            logErrorMessageAndThrowException(caaex, logger, CloudAdapterErrorCode.ERR_APPLICATION_ERROR, instance);
        }
        catch(MalformedURLException muex) {
            // Caught ahead of IOException, since it is a subclass.
            logErrorMessageAndThrowException(muex, logger, CloudAdapterErrorCode.ERR_PARSING_ERROR, instance);
        }
        catch(IOException iex) {
            // Other I/O failures map to host-unreachable.
            logErrorMessageAndThrowException(iex, logger, CloudAdapterErrorCode.ERR_HOST_UNREACHABLE, instance);
        }
        catch (URISyntaxException usex){
            // Raised by toURI on an invalid artifact URL.
            logErrorMessageAndThrowException(usex, logger, CloudAdapterErrorCode.ERR_PARSING_ERROR, instance);
        }
    }


    /* (non-Javadoc)
     * @see oracle.cloud.connectivity.services.WSDLRegenerationService#regenerateWSDLWithArtifacts(oracle.cloud.connectivity.ApplicationInstance, oracle.tip.tools.adapters.cloud.api.CloudAdapterArtifacts)
     */
    @Override
    public void regenerateWSDLWithArtifacts(ApplicationInstance instance, 
        CloudAdapterArtifacts artifacts) throws ConnectivityServiceException {
        
        // Regenerates WSDLs for the artifacts without parsing or reloading. Each generate() writes
        // into the shared output strategies, and their accumulated contents become the result.
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext == null) {
            return;
        }
        
        // The logger is obtained before the try so every catch clause can use it.
        Logger logger = serviceContext.getLogger();
        AdapterPluginContext pluginContext = null;
        try {
            // create a ConnectivityServiceFactory
            ConnectivityServiceFactory factory = new ConnectivityServiceFactory(serviceContext);
            
            // Resolves the type whose name creates the plugin context.
            ApplicationType applicationType = ArtifactsRegenerationUtil.getApplicationType(
                serviceContext, instance.getApplicationTypeRef());
            
            // Base reference name used for restoring the binding.
            String referenceName = artifacts.getReferenceName();
            // create a AdapterPluginContext
            pluginContext = AdapterPluginContextFactory.newInstance().createAdapterPluginContext(applicationType.getName(), referenceName, null);
            
            // put the adapter context into service context for future usage
            serviceContext.setContextObject("adapterContext", pluginContext);
            
            // create a DiscoveryService
            DiscoveryService discovery = factory.getDiscoveryService(instance);

            // Connection properties to use from application instance
            CloudConnection cloudConnection = discovery.getConnection();
            // Must precede syncConnectionProperties, which reads this key.
            pluginContext.setContextObject("adapterConnection", cloudConnection);
            
            // just make sure that we have the restored connectionProperties, since it may have been overwritten
            syncConnectionProperties(pluginContext);
            
            // Tranformation Model Builder for all TRs
            @SuppressWarnings("unchecked")
            
            Map<String, TransformationModelBuilder> modelBuilderMap =
                (Map<String, TransformationModelBuilder>)pluginContext.getContextObject("UI_MODEL_BUILDER_MAP");
            
            if (modelBuilderMap == null) {
                modelBuilderMap = new HashMap<String, TransformationModelBuilder>();
                pluginContext.setContextObject("UI_MODEL_BUILDER_MAP", modelBuilderMap);
            }
            
            // Only request WSDL artifacts are processed.
            List<CloudAdapterArtifact> wsdlArtifactList = ArtifactsRegenerationUtil.getRequestResourceArtifactList("WSDL", artifacts);
            // Prefix to model; the model is set on the generator per prefix.
            Map<String, TransformationModel> modelMap = new HashMap<String, TransformationModel>();

            // Unlike the other variants, this map stores the short name without extension.
            Map<String, String> wsdlFileNameMap = new HashMap<String, String>();

            // First pass: build a model per prefix.
            for (CloudAdapterArtifact wsdlArtifact : wsdlArtifactList) {
                
                // Prefix is the key name before its last "_".
                String artifactKeyPrefix = StringUtils.substringBeforeLast(wsdlArtifact.getKeyName(), "_");
                
                // The artifact URL must be a file URL for the File conversion below.
                URL inputWsdlUrl = wsdlArtifact.getUrl();
                
                // Non-file URIs throw IllegalArgumentException; bad syntax throws
                // URISyntaxException.
                File wsdlFile = new File(inputWsdlUrl.toURI());
                // Last path segment, e.g. "Order.wsdl".
                String wsdlFileName = wsdlFile.getName();
                // Extension removed, e.g. "Order".
                String wsdlFileShortName = StringUtils.substringBeforeLast(wsdlFileName, ".");
                // Set per artifact before this prefix's model builder is fetched.
                pluginContext.setContextObject("integrationWSDLName", wsdlFileShortName);
                // The stored short name is put directly into "integrationWSDLName" during
                // generation.
                wsdlFileNameMap.put(artifactKeyPrefix, wsdlFileShortName);
                
                // INFO-guarded logging.
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("Regenerating "+ artifactKeyPrefix +" WSDL artifacts for flow " 
                        + referenceName + " with Connection - " + instance.getInstanceCode() + " STARTED -----");
                    logger.info("Regenerating "+ artifactKeyPrefix +" WSDL file " 
                        + inputWsdlUrl.toString()
                        + " for Connection - " + instance.getInstanceCode());                         
                }
                
                // Prefix-specific binding name while this prefix's builder is fetched.
                pluginContext.setReferenceBindingName(        
                        ArtifactsRegenerationUtil.getFormattedInternalRefName( pluginContext, referenceName, artifactKeyPrefix ));
                
                // get the TMB metadata (model builders)
                Map<TransformationModelBuilder, TransformationModel> tmbMap = 
                        ArtifactsRegenerationUtil.getTransformationModelBuilder(artifactKeyPrefix, pluginContext, artifacts);
                
                // Uses getTransformationModelBuilder rather than the metadata-loading call, and
                // takes no target snapshots.
                if (tmbMap != null && !tmbMap.isEmpty()) {                    
                    // The last builder visited per prefix is kept.
                    for (TransformationModelBuilder tmb: tmbMap.keySet()) {     
                        
                        // Adds the prefix to the generation loop.
                        modelBuilderMap.put(artifactKeyPrefix, tmb);
                        
                        // Push previously saved options into the context
                        ArtifactsRegenerationUtil.setPersistentGeneratorOptionsToContext(tmbMap.get(tmb), pluginContext);
                        // The model used as the generator's transformation model.
                        modelMap.put(artifactKeyPrefix, tmbMap.get(tmb));                                                
                    }
                }
            }
            
            // Restore context with the proper service reference name
            pluginContext.setReferenceBindingName(referenceName);

            // Nothing to generate; propagates uncaught by the handlers below.
            if (modelBuilderMap.isEmpty()) {
                throw new ConnectivityServiceException("Error:Cannot regenerate WSDL artifacts because the model build map is empty.");
            }
            // Metadata is loaded once, after all models are built.
            CloudMetadataBrowser cloudMetadataBrowser = discovery.getMetadataBrowser();        
            // Loads with false, as in the plain variant.
            cloudMetadataBrowser.loadMetadata(false);
            
            // One generator shared by all prefixes.
            RuntimeMetadataGenerator runtimeMetadataGenerator = 
                            discovery.getRuntimeMetadataGenerator();
            
            // the wsdl output (set only once)
            ByteArrayResourceCreationStrategy outputWsdlRcs = ArtifactsRegenerationUtil.getOutputResourceCreationStrategy("WSDL");

            // retrieve and set the misc
            ByteArrayResourceCreationStrategy outputMiscRcs = ArtifactsRegenerationUtil.getOutputResourceCreationStrategy("MISC", artifacts);
            // Second pass: one generate() per prefix, with no parsing or misc replacement.
            for (String artifactKeyPrefix : modelBuilderMap.keySet()){ 
                
                // Required; the first iteration throws without it.
                if (outputWsdlRcs != null) {

                    // Always true when non-null.
                    if (outputWsdlRcs instanceof ByteArrayResourceCreationStrategy) {
                        // update each of the key names for each wsdl
                        ArtifactsRegenerationUtil.updateKeyName(outputWsdlRcs, artifactKeyPrefix);
                    }
                    // Output accumulates across prefixes in the single strategy.
                    runtimeMetadataGenerator.setWSDLResourceOutput(outputWsdlRcs);
                }
                else {
                    // No WSDL output strategy means nothing can be returned.
                    throw new ConnectivityServiceException("Error: Cannot regenerate the wsdl because there is no output for wsdl artifact.");
                }
                               
                // Misc output is optional.
                if (outputMiscRcs != null) {
                    
                    // update each of the key names for each wsdl
                    ArtifactsRegenerationUtil.updateKeyName(outputMiscRcs, artifactKeyPrefix);
                    
                    // The shared misc strategy accumulates misc for every prefix.
                    runtimeMetadataGenerator.setMiscellaneousOutput(outputMiscRcs);                    
                }
                
                // skip generating the JCA file
                runtimeMetadataGenerator.setJCAResourceOutput(
                        ArtifactsRegenerationUtil.getOutputResourceCreationStrategy("JCA"));
                
                // get the model
                runtimeMetadataGenerator.setTransformationModel(modelMap.get(artifactKeyPrefix));
                
                // set the connection
                runtimeMetadataGenerator.setConnection(cloudConnection);
                
                // JCA generation is suppressed through the context flag.
                pluginContext.setContextObject("skipJCAGeneration", "true");

                // generate the wsdl                      

                // use the wsdl filename vs the key name
                pluginContext.setContextObject("integrationWSDLName", wsdlFileNameMap.get(artifactKeyPrefix));                                            
                // Prefix-specific binding name for this generate().
                pluginContext.setReferenceBindingName(
                        ArtifactsRegenerationUtil.getFormattedInternalRefName( pluginContext, referenceName, artifactKeyPrefix ));

                // The generated artifacts stay in the strategies and are read only after the loop.
                runtimeMetadataGenerator.generate();

            }

            // reset the reference
            pluginContext.setReferenceBindingName(referenceName);
             
            // Returns everything the shared strategy accumulated across all prefixes as the WSDL
            // list.
            artifacts.getGeneratedArtifacts().put("WSDL", outputWsdlRcs.getArtifacts());
                
            // MISC is taken from the misc strategy itself, not from a replaced request list.
            if (outputMiscRcs != null) {
                // Overwrite the original misc
                artifacts.getGeneratedArtifacts().put("MISC", outputMiscRcs.getArtifacts());
            }          
        }
        catch(CloudApplicationAdapterException caaex) {
            // Adapter failures map to the application error code.
            logErrorMessageAndThrowException(caaex, logger, CloudAdapterErrorCode.ERR_APPLICATION_ERROR, instance);
        }
        catch(MalformedURLException muex) {
            // Handled before its superclass IOException.
            logErrorMessageAndThrowException(muex, logger, CloudAdapterErrorCode.ERR_PARSING_ERROR, instance);
        }
        catch(IOException iex) {
            // Remaining I/O failures map to host-unreachable.
            logErrorMessageAndThrowException(iex, logger, CloudAdapterErrorCode.ERR_HOST_UNREACHABLE, instance);
        }
        catch (URISyntaxException usex){
            // Invalid artifact URLs map to the parsing error.
            logErrorMessageAndThrowException(usex, logger, CloudAdapterErrorCode.ERR_PARSING_ERROR, instance);
        }
    }

    
    /* (non-Javadoc)
     * @see oracle.cloud.connectivity.services.WSDLRegenerationService#regenerateWSDL(oracle.cloud.connectivity.ApplicationInstance, java.lang.String, java.net.URL, java.net.URL, oracle.tip.tools.ide.adapters.cloud.api.generation.ResourceCreationStrategy, oracle.tip.tools.ide.adapters.cloud.api.generation.ResourceCreationStrategy)
     */
    @Override
    public void regenerateWSDL(ApplicationInstance instance, 
        String referenceName, 
        URL inputWsdlUrl,
        URL inputJcaUrl,
        ResourceCreationStrategy outputWsdlRcs,
        ResourceCreationStrategy outputMiscRcs) throws ConnectivityServiceException {
        
        // Single-WSDL variant. It rebuilds the model from the given WSDL and JCA URLs under the
        // fixed "REQUEST" prefix and writes straight into the caller's output strategies. The
        // artifacts object is not used.
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext == null) {
            return;
        }
        
        // The logger is taken before the try so the catch clauses can use it.
        Logger logger = serviceContext.getLogger();
        
        // inputWsdlUrl is dereferenced only when INFO is enabled.
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Regenerating WSDL file for flow " 
                + referenceName + " with Connection - " + instance.getInstanceCode() + " STARTED -----");
            logger.info("Regenerating WSDL file " 
                + inputWsdlUrl.toString()
                + " for Connection - " + instance.getInstanceCode());
        }
        
        // The JCA URL is logged only at FINE.
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Regenerating WSDL file " 
                + inputWsdlUrl.toString()
                + " with JCA file "
                + inputJcaUrl.toString());
        }
        
        // create a ConnectivityServiceFactory
        ConnectivityServiceFactory factory = new ConnectivityServiceFactory(serviceContext);
        
        // Resolved before the try, so a failure here does not go through the error mapping below.
        ApplicationType applicationType = ArtifactsRegenerationUtil.getApplicationType(
            serviceContext, instance.getApplicationTypeRef());
        
        // The plugin context is local to the try and is not cleared afterwards; "adapterContext"
        // stays set.
        try {
            // create a AdapterPluginContext
            AdapterPluginContext pluginContext = AdapterPluginContextFactory.newInstance().createAdapterPluginContext(applicationType.getName(), referenceName, null);
            
            // put the adapter context into service context for future usage
            serviceContext.setContextObject("adapterContext", pluginContext);
            
            // create a DiscoveryService
            DiscoveryService discovery = factory.getDiscoveryService(instance);

            // Connection properties to use from application instance
            CloudConnection cloudConnection = discovery.getConnection();
            // Stored before syncConnectionProperties reads it.
            pluginContext.setContextObject("adapterConnection", cloudConnection);
            
            // just make sure that we have the restored connectionProperties, since it may have been overwritten
            syncConnectionProperties(pluginContext);

            // get the involved wsdl filename
            File successfulWsdlFile = new File(inputWsdlUrl.toURI());
        
            // Only the file name is kept, e.g. ".../Order.wsdl" gives "Order.wsdl".
            String internalWSDLFileName = successfulWsdlFile.getName();
            // Extension stripped, e.g. "Order".
            pluginContext.setContextObject("integrationWSDLName", 
                    StringUtils.substringBeforeLast(internalWSDLFileName, "."));                                            
            // Uses the fixed "REQUEST" prefix to form the binding name while the model is rebuilt.
            pluginContext.setReferenceBindingName(        
                    ArtifactsRegenerationUtil.getFormattedInternalRefName( pluginContext, referenceName, "REQUEST" ));
            
            // The builder is created directly rather than fetched, so it sees the context prepared
            // above.
            TransformationModelBuilder modelBuilder = new TransformationModelBuilder(pluginContext);
            // Rebuilds the transformation model from the existing WSDL and JCA documents.
            TransformationModel model = modelBuilder.rebuild(pluginContext, inputWsdlUrl, inputJcaUrl);
            
            // Published for later steps that read "transformationModel".
            pluginContext.setContextObject("transformationModel", model);
                        
            // Binding name returned to the plain reference before the metadata load.
            pluginContext.setReferenceBindingName(referenceName);                                           
            CloudMetadataBrowser cloudMetadataBrowser = discovery.getMetadataBrowser();
            // The named constant documents that endpoint metadata is not loaded.
            final boolean loadEndpointMetadata = false;
			cloudMetadataBrowser.loadMetadata(loadEndpointMetadata);
            
            // Generator from the same discovery service as the connection.
            RuntimeMetadataGenerator runtimeMetadataGenerator = 
                            discovery.getRuntimeMetadataGenerator();
            
            // A null WSDL output aborts before generation.
            if (outputWsdlRcs != null) {

                // Only byte-array strategies get the "REQUEST" key name; other implementations are
                // used unchanged.
                if (outputWsdlRcs instanceof ByteArrayResourceCreationStrategy) {
                    // update each of the key names for each wsdl
                    ((ByteArrayResourceCreationStrategy)outputWsdlRcs).setKeyName("REQUEST");
                }
                runtimeMetadataGenerator.setWSDLResourceOutput(outputWsdlRcs);
            }
            else {
                // Reported to the caller as ConnectivityServiceException directly, since no catch
                // clause handles it.
                throw new ConnectivityServiceException("Error: Cannot regenerate the wsdl because there is no output for wsdl artifact.");
            }
            
            // jca output
            ByteArrayResourceCreationStrategy jcaRcs = 
                ArtifactsRegenerationUtil.getOutputResourceCreationStrategy("JCA");
            
            // A JCA output is supplied even though JCA generation is skipped by the flag below.
            runtimeMetadataGenerator.setJCAResourceOutput(jcaRcs);

            // Misc output is optional.
            if (outputMiscRcs != null) {
                
                // update each of the key names for each wsdl
                ((ByteArrayResourceCreationStrategy)outputMiscRcs).setKeyName("REQUEST");
                
                // Misc documents go to the caller's strategy.
                runtimeMetadataGenerator.setMiscellaneousOutput(outputMiscRcs);                    
            }
            
            // get the model
            runtimeMetadataGenerator.setTransformationModel(model);
            
            // The connection's properties were synchronised with the context above.
            runtimeMetadataGenerator.setConnection(cloudConnection);
            
            // Both flags are strings; only this variant also turns off partner link generation.
            pluginContext.setContextObject("skipJCAGeneration", "true");
            // Set only in this overload.
            pluginContext.setContextObject("generatePartnerLink", "false");
            
            // generate the wsdl
            runtimeMetadataGenerator.generate();

        } catch (URISyntaxException uex){
            // Raised by toURI on an invalid WSDL URL.
            logErrorMessageAndThrowException(uex, logger, CloudAdapterErrorCode.ERR_PARSING_ERROR, instance);
        } 
        catch (CloudApplicationAdapterException caaex) {
            // Adapter failures map to application error.
            logErrorMessageAndThrowException(caaex, logger, CloudAdapterErrorCode.ERR_APPLICATION_ERROR, instance);
        } 
        catch (MalformedURLException muex) {
            // Handled before the broader IOException clause.
            logErrorMessageAndThrowException(muex, logger, CloudAdapterErrorCode.ERR_PARSING_ERROR, instance);
        } 
        catch (IOException iex) {
            // Remaining I/O failures map to host-unreachable.
            logErrorMessageAndThrowException(iex, logger, CloudAdapterErrorCode.ERR_HOST_UNREACHABLE, instance);
        } 
    }

    /**
     * Always throws: it builds an ErrorDetail with the instance code as its only message argument
     * (null when instance is null), logs it, then throws the wrapping exception.
     */
    private void logErrorMessageAndThrowException(Exception e, Logger logger, ErrorCode ec, ApplicationInstance instance) 
        throws ConnectivityServiceException {
        
        // Stays null when no instance is given, and is still passed as the single argument.
        String instanceCode = null;
        if (instance != null) {
            instanceCode = instance.getInstanceCode();
        }
        
        // The error code and original exception go into the detail, so the thrown exception
        // carries both.
        ErrorDetail err = ErrorDetail.create(ec, e, new String[]{instanceCode});
        ConnectivityServiceException ex = new ConnectivityServiceException(err);
        
        // ODL loggers get the code and the resource bundle name, so the message can be resolved
        // from that bundle; plain loggers log only the exception message.
        if (logger instanceof ODLLogger) {
            ((ODLLogger)logger).logrb(Level.SEVERE, ec.getErrorCode(), 
               "WSDLRegenerationService", "regenerateWSDL",
               "oracle.cloud.adapter.CloudAdapterResourceBundle", 
               err.getErrorMessage(), null, null, null);
        }
        else {
            // Fallback for a standard java.util.logging logger.
            logger.severe(ex.getMessage());
        }

        // Thrown after logging on every path.
        throw ex;
    }    

    /* (non-Javadoc)
     * @see oracle.cloud.connectivity.services.WSDLRegenerationService#supportsRegeneration(oracle.cloud.connectivity.ApplicationInstance)
     */
    @Override
    public boolean supportsRegeneration(ApplicationInstance instance) throws ConnectivityServiceException {
        // No context on the thread means the feature cannot be checked, and false is returned.
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext == null) {
            return false;
        }
        
        // The type's feature list decides the result.
        ApplicationType applicationType = ArtifactsRegenerationUtil.getApplicationType(
            serviceContext, instance.getApplicationTypeRef());
        
        List<Feature> features = applicationType.getFeatures();
        // Null or empty feature lists fall through to false.
        if (features != null && features.size() > 0) {
            for (Feature feature : features) {
                // Both the name and the enabled flag must match. A present but disabled feature
                // does not count, and the first enabled match returns true.
                if (SUPPORT_REGENERATION_FEATURE_KEY.equals(feature.getName()) && feature.isEnabled()) {
                    return true;
                }
            }            
        }
        
        // assume the feature is not supported
        return false;
    }
    
    /** 
     * Get the connection from the context and make sure our connection properties are synchronized
     * incase we have stored our restored properties.
     * @param context
     */
    private void syncConnectionProperties(AdapterPluginContext context) {
        // Nothing happens when no connection was stored under "adapterConnection", so callers
        // store it first.
        CloudConnection conn = (CloudConnection)context.getContextObject("adapterConnection");
        if (conn != null) {
            // The context's "connectionProperties" hold properties restored into the context,
            // which may differ from the connection's own.
            Properties connectionProperties = (Properties)context.getContextObject(
                "connectionProperties");
            if (connectionProperties != null) {
                if (conn.getConnectionProperties() != null) {
                    // Two-way merge: context values overwrite the connection's on shared keys,
                    // then everything is copied back. E.g. context {a=1,b=2} and connection
                    // {b=3,c=4} both end as {a=1,b=2,c=4}.
                    conn.getConnectionProperties().putAll(connectionProperties);
                    // Copies the merged set back, so keys that only the connection had also appear
                    // in the context's properties.
                    connectionProperties.putAll(conn.getConnectionProperties());
                }
                else {
                    // The connection adopts the context's Properties object itself, so later
                    // changes through either are shared.
                    conn.setConnectionProperties(connectionProperties);
                }
            }
            else if (conn.getConnectionProperties() != null) {
                // if the context does not have it use the connection
                context.setContextObject("connectionProperties", conn.getConnectionProperties());
            }
        }
        
    }


}

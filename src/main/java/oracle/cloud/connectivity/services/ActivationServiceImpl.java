/*
 * Regenerates a connection's WSDL and JCA artifacts at activation time, and registers or
 * unregisters event subscriptions after an integration is activated or deactivated.
 * processActivation gets the instance and its type through factories built on the held service
 * context. It rebuilds a transformation model from the two files and uses four checks to decide
 * whether to regenerate. When regeneration is due, it merges attachments, runs the plugin's
 * activation handler, merges connection properties, then rewrites either every artifact or only
 * the JCA file. Steps share state through AdapterPluginContext keys such as
 * "connectionProperties", "wsdlDefinition", "RTWSDLDEF" and "transformationModel".
 */
package oracle.cloud.connectivity.services;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.xml.namespace.QName;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.adapter.common.model.RuntimeIntegrationModel;
import oracle.cloud.adapter.common.model.SourceWSDLMetadata;
import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.ApplicationType;
import oracle.cloud.connectivity.Attachment;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.SecurityPolicy;
import oracle.cloud.connectivity.persistence.PersistenceException;
import oracle.cloud.connectivity.services.util.AgentUtil;
import oracle.cloud.connector.api.version.CloudAdapterFeature;
import oracle.core.ojdl.logging.ODLLogger;
import oracle.tip.tools.ide.adapters.cloud.api.connection.CloudConnection;
import oracle.tip.tools.ide.adapters.cloud.api.connection.PropertyDefinition;
import oracle.tip.tools.ide.adapters.cloud.api.generation.DefaultRuntimeGenerationContext;
import oracle.tip.tools.ide.adapters.cloud.api.generation.ResourceCreationStrategy;
import oracle.tip.tools.ide.adapters.cloud.api.generation.RuntimeMetadataGenerator;
import oracle.tip.tools.ide.adapters.cloud.api.metadata.OperationMapping;
import oracle.tip.tools.ide.adapters.cloud.api.model.TransformationModel;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContextFactory;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudAdapterErrorCode;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapterException;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorCode;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;
import oracle.tip.tools.ide.adapters.cloud.impl.generation.FileResourceCreationStrategy;
import oracle.tip.tools.ide.adapters.cloud.impl.generation.jca.CACFileGenerator;
import oracle.tip.tools.ide.adapters.cloud.impl.metadata.model.TransformationModelBuilder;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Holds no fields, so each call works only from the service context, the plugin context it creates
 * and its arguments.
 */
public class ActivationServiceImpl implements ActivationService {

	public ActivationServiceImpl() {
		super();
	}

	/**
	 * It is responsible for processing all activation time updates in the
	 * Application instance. Based on updates this method will take care of
	 * regenerating the WSDL and JCA file.
	 * 
	 * @param applicationInstance
	 *            instance code of the application instance.
	 * @param wsdlFile
	 *            WSDL file File object.
	 * @param jcaFile
	 *            JCA file File object.
	 * @param deletedFileURLs
	 *            collects the locations of artifacts removed during activation.
	 * 
	 * @throws ConnectivityServiceException
	 *             thrown for exceptions, from the service layer
	 * 
	 */
	@Override
	public void processActivation(String applicationInstance, File wsdlFile,
			File jcaFile, List<String> deletedFileURLs)
			throws ConnectivityServiceException {
		// Get service context
		ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();

		// With no context there is no logger, factory or persistence to work with, so activation
		// ends silently and leaves the files untouched.
		if (serviceContext == null) {

			// Don't do anything since we have no service context
			return;
		}

		boolean regenerationRequired = false;
		Logger logger = serviceContext.getLogger();

		if (logger.isLoggable(Level.INFO)) {
			logger.info("Activation time processing for Connection - "
					+ applicationInstance + " STARTED -----");
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Processing WSDL file " + wsdlFile.getAbsolutePath());

			logger.fine("Processing JCA file " + jcaFile.getAbsolutePath());
		}

		String refPath = jcaFile.getAbsolutePath();

		// Takes the JCA file's base name as the reference name, from just after the last separator
		// to the last dot: "/out/MyRef.jca" gives "MyRef". The name must carry an extension.
		String referenceName = refPath.substring(
				refPath.lastIndexOf(File.separator) + 1,
				refPath.lastIndexOf("."));

		// Each strategy writes into the directory of its own file, so regenerated WSDL and JCA
		// output replaces the files passed in.
		ResourceCreationStrategy wsdlStrategy = getResourceCreationStrategy(wsdlFile
				.getParentFile());

		ResourceCreationStrategy jcaStrategy = getResourceCreationStrategy(jcaFile
				.getParentFile());

		// Get application Instance
		ApplicationInstance instance = getApplicationInstance(serviceContext,
				applicationInstance);

		// Get application type
		ApplicationType applicationType = getApplicationType(serviceContext,
				instance.getApplicationTypeRef());

		try {

			// An instance bound to an agent group is activated only if that group is available;
			// otherwise activation stops with ERR_AGENT_UNAVAILABLE naming the group.
			if (instance.getAgentDefinition() != null) {
				if (!canActivateAtAgent(serviceContext,
						instance.getAgentDefinition())) {

					ErrorDetail err = ErrorDetail.create(
							CloudAdapterErrorCode.ERR_AGENT_UNAVAILABLE, null,
							new String[] { instance.getAgentDefinition() });
					
					throw new ConnectivityServiceException(err);
				}
			}

			// Obtaining plugin context
			AdapterPluginContext pluginContext = AdapterPluginContextFactory
					.newInstance().createAdapterPluginContext(
							applicationType.getName(), referenceName, null);

			// The reference name is stored as "cacName" so the generators and the plugin see the
			// same name derived from the JCA file.
			pluginContext.setContextObject("cacName", referenceName);

			// The plugin context is placed on the service context before the discovery service is
			// created from that context.
			serviceContext.setContextObject("adapterContext", pluginContext);

			// Creating the Discovery Service
			DiscoveryService discovery = createDiscoveryService(serviceContext,
					instance);

			TransformationModelBuilder modelBuilder = new TransformationModelBuilder(
					pluginContext);

			// The model is rebuilt from the existing WSDL and JCA files. A bad file URL raises
			// MalformedURLException, which has its own catch below.
			TransformationModel model = modelBuilder.rebuild(pluginContext,
					wsdlFile.toURI().toURL(), jcaFile.toURI().toURL());

			// Later steps read the model back from this key, for example when operation properties
			// are checked against attachments.
			pluginContext.setContextObject("transformationModel", model);

			pluginContext.setContextObject("applicationInstance", instance);

			// verify if the application instance has an attachment

			boolean requiresAttachments = instance.hasAttachments();

			// find out if the adapter wants to handle activation

			boolean handlesActivation = discovery.handlesActivation();

			// find out if the agent handling is required

			boolean requiresAgent = requiresAgentHandling(pluginContext,
					discovery.getConnection());

			// The four checks are combined so that any single one, such as an agent group change,
			// is enough to continue past the early exit.
			boolean requiresCsfKeyRefresh = requiresCsfKeyRefresh(pluginContext);

			// determine if regeneration is required based
			// on activation related changes
			regenerationRequired = requiresAttachments || handlesActivation
					|| requiresAgent || requiresCsfKeyRefresh;

			// If nothing triggers regeneration, the method returns here; the finally block still
			// logs the end of processing.
			if (!regenerationRequired) {

				if (logger.isLoggable(Level.FINE)) {
					logger.info("Skipping regeneration of artifacts for "
							+ applicationInstance + " at activation");
				}

				return;
			}

			// If we reached here continue with activation
			// time regeneration
			if (logger.isLoggable(Level.FINE)) {
				logger.info("Regeneration of artifacts required for Connection - "
						+ applicationInstance + " -----");
				logger.info("Requires attachments - " + requiresAttachments
						+ " -----");
				logger.info("Handles Activation - " + handlesActivation
						+ " -----");
				logger.info("Requires Agent - " + requiresAgent + " -----");
				logger.info("Requires Csf Key Refresh - "
						+ requiresCsfKeyRefresh + " -----");
			}

			boolean removeWSDLProperty = false;

			if (applicationType != null) {
				// Decides whether the targetWSDLURL property is dropped and its file deleted once
				// a new WSDL is uploaded, instead of being rewritten with the attachment path.
				removeWSDLProperty = checkRemoveTargetWSDLURLProperty(applicationType);
			}

			// If an attachment processing is not to be done skip it now.
			String skipAttachmentProcessingStr = (String) pluginContext
					.getContextObject("skipAttachmentProcessing");
			// Boolean.parseBoolean returns false for null, so when the plugin sets no
			// "skipAttachmentProcessing" value the attachments are processed.
			boolean skipAttachmentProcessing = Boolean
					.parseBoolean(skipAttachmentProcessingStr);

			// This assignment replaces the combined flag with whether any attachment changed a
			// property; the activation handler, an agent change or a WSDL regeneration request can
			// still set it back to true below.
			if (requiresAttachments && !skipAttachmentProcessing) {

				logger.info("Connection " + applicationInstance
						+ " requires attachment processing. ");

				// process any attachments for the new integration metadata. This
				// will check whether attachments
				// have changed and if so will regenerate the necessary
				// artifacts.

				regenerationRequired = processAttachmentArtifacts(
						removeWSDLProperty, logger, instance, pluginContext,
						wsdlFile, jcaFile.getParentFile(), deletedFileURLs);
			}

			// process any activation handling required for this integration
			// management.

			if (handlesActivation) {

				logger.info("Invoking activation handler on adapter plugin "
						+ applicationType.getName());

				// Running the plugin's handler always forces at least the JCA file to be
				// regenerated.
				regenerationRequired = true;

				// send new properties as part of context
				pluginContext.setContextObject("newConnectionProperties",
						discovery.getConnection().getConnectionProperties());

				// The handler gets the connection's new properties and the WSDL file through
				// context keys, because handleActivation takes only the plugin context.
				pluginContext.setContextObject("activationWSDLFilePath",
						wsdlFile);

				discovery.handleActivation(pluginContext);
			}

			boolean requiresWSDLRegen = false;

			// Read after the activation handler has run, so a "true" value placed in the context
			// by then selects full WSDL regeneration; any other value or null leaves it off.
			String regenerateWSDLRequired = (String) pluginContext
					.getContextObject("activationRegenerateWSDL");

			if ((regenerateWSDLRequired != null)
					&& (regenerateWSDLRequired.equalsIgnoreCase("true"))) {
				requiresWSDLRegen = true;
			}

			// A changed agent group forces regeneration even if attachments were unchanged, so the
			// new agent settings reach the JCA output.
			if (requiresAgent || requiresWSDLRegen) {

				regenerationRequired = true;
			}

			// regenerate the JCA file if necessary.

			if (regenerationRequired) {

				logger.info("Re-generating WSDL and JCA file for connection "
						+ applicationInstance);

				CloudConnection cloudConnection = discovery.getConnection();

				// Properties are merged into the connection before it goes into the context, so
				// every generator sees the new security policy, credential keys and agent
				// settings.
				updateConnectionProperties(pluginContext, cloudConnection,
						instance);

				pluginContext.setContextObject("adapterConnection",
						cloudConnection);

				// Generators get the output directory as a URI string built from the JCA file's
				// parent folder.
				pluginContext.setContextObject("generatedBaseDir", jcaFile
						.getParentFile().toURI().toString());

				if (requiresWSDLRegen) {

					// For full regeneration the generator receives the existing WSDL location and
					// the caller's list of deleted artifacts under "activationDeleteArtifacts".
					pluginContext.setContextObject("generatedWSDLURI",
							wsdlFile.toURI());

					pluginContext.setContextObject("activationDeleteArtifacts",
							deletedFileURLs);

					ResourceCreationStrategy miscStrategy = getResourceCreationStrategy(wsdlFile
							.getParentFile());

					RuntimeMetadataGenerator generator = discovery
							.getRuntimeMetadataGenerator();

					// The miscellaneous and WSDL outputs both point at the WSDL directory and the
					// JCA output at the JCA directory, so every file lands beside the artifact it
					// replaces.
					generator.setMiscellaneousOutput(miscStrategy);
					generator.setWSDLResourceOutput(wsdlStrategy);
					generator.setJCAResourceOutput(jcaStrategy);
					generator.setTransformationModel(model);
					generator.setConnection(cloudConnection);

					generator.generate();

					// The list stored under "activationDeleteArtifacts" is read back after
					// generate() has run.
					deletedFileURLs = (List<String>) pluginContext
							.getContextObject("activationDeleteArtifacts");
				} else {

					// Without WSDL regeneration only the JCA file is rewritten: a generation
					// context wraps the plugin context and carries the WSDL URI and the JCA output
					// strategy.
					DefaultRuntimeGenerationContext runtimeGenerationContext = new DefaultRuntimeGenerationContext(
							pluginContext);

					runtimeGenerationContext.setContextObject("generatedWSDLURI",
							wsdlFile.toURI());
					runtimeGenerationContext.setContextObject("cacOutputStrategy",
							jcaStrategy);

					CACFileGenerator jcaFileGenerator = new CACFileGenerator();

					jcaFileGenerator.generate(runtimeGenerationContext);
				}
			}

		} catch (CloudApplicationAdapterException adapterException) {

			// Each handler throws, so a failure always leaves as ConnectivityServiceException.
			// MalformedURLException must be caught before IOException, its superclass, to keep
			// ERR_PARSING_ERROR rather than ERR_HOST_UNREACHABLE.
			logErrorMessageAndThrowException(adapterException, logger,
					CloudAdapterErrorCode.ERR_APPLICATION_ERROR, applicationInstance);

		} catch (MalformedURLException malformedUrl) {

			logErrorMessageAndThrowException(malformedUrl, logger,
					CloudAdapterErrorCode.ERR_PARSING_ERROR, applicationInstance);

		} catch (IOException io) {

			logErrorMessageAndThrowException(io, logger,
					CloudAdapterErrorCode.ERR_HOST_UNREACHABLE, applicationInstance);

		} catch (Exception e) {
			logErrorMessageAndThrowException(e, logger,
					CloudAdapterErrorCode.ERR_APPLICATION_ERROR, applicationInstance);

		}

		finally {

			// Runs on every path after the context check, including the early skip and failures,
			// so each logged start has a matching end.
			logger.info("Activation time processing for Connection - "
					+ applicationInstance + " ENDED -----");
		}

	}
	
	/**
	 * Reuses the ErrorDetail carried by a CloudApplicationAdapterException; any other exception,
	 * or one without a detail, gets a new detail built from the given code and instance code. It
	 * always ends by throwing.
	 */
	private void logErrorMessageAndThrowException( Exception e, Logger logger, ErrorCode ec, String instanceCode ) throws ConnectivityServiceException {
		ErrorDetail err = null;
		if( e instanceof CloudApplicationAdapterException ){
			err = ((CloudApplicationAdapterException) e)
					.getErrorDetail();
		}
		if (err == null) {
			err = ErrorDetail.create(ec, e, new String[] { instanceCode });
		}
		ConnectivityServiceException ex = new ConnectivityServiceException(err);
		// An ODLLogger logs through the resource bundle, keyed by the error code passed in; any
		// other logger gets the plain exception message at SEVERE.
		if( logger instanceof ODLLogger ){
			((ODLLogger)logger).logrb(Level.SEVERE, ec.getErrorCode(), "ActivationService", "processActivation",
					"oracle.cloud.adapter.CloudAdapterResourceBundle", err.getErrorMessage(), null, null, null);
		}
		else{
			logger.severe(ex.getMessage());
		}
		throw ex;
	}

	/**
	 * Returns true only when earlier connection properties exist and hold a "csfkey" entry.
	 * Properties.get ignores default values, so a key present only in defaults counts as absent.
	 */
	public boolean requiresCsfKeyRefresh(AdapterPluginContext adapterPluginContext) {

		Properties existingProperties = (Properties) adapterPluginContext
				.getContextObject("connectionProperties");

		CloudAdapterFeature.getInstance(null);

		// Without stored properties the connection has not been activated before, so there is no
		// key to refresh.
		if (existingProperties == null) {

			// this is the case of first time activation

			return false;
		}

		if (existingProperties.get("csfkey") == null) {

			return false;
		}

		return true;
	}

	@Override
	@Deprecated
	public void processActivation(String applicationInstance, File wsdlFile,
			File jcaFile) throws ConnectivityServiceException {

		// Passing null means no deleted artifacts are collected; processAttachmentArtifacts checks
		// for null before adding to the list.
		processActivation(applicationInstance, wsdlFile, jcaFile, null);
	}

	/**
	 * Merges the connection's new properties into the stored ones and writes the result back onto
	 * the connection. Credential keys follow the instance's security policy, and agent keys follow
	 * the new agent setting.
	 */
	public void updateConnectionProperties(
			AdapterPluginContext pluginContext, CloudConnection cloudConnection,
			ApplicationInstance instance) {

		Properties connectionProperties = (Properties) pluginContext
				.getContextObject("connectionProperties");

		Properties newProperties = cloudConnection.getConnectionProperties();

		// First-time activation has no earlier properties: the connection's own are updated then.
		if (connectionProperties == null) {
			// Afterwards the new and the merged set are the same object, so the copy steps below
			// rewrite values with themselves.
			connectionProperties = newProperties;
		}

		SecurityPolicy newPolicy = instance.getSecurityPolicy();

		if (newPolicy != null) {

			// The NONE policy is matched by ID, so the credential entries "csfkey" and "csfMap"
			// are removed whenever no security is configured.
			if (newPolicy.getID().equals(SecurityPolicy.NONE.getID())) {

				Iterator<Object> iterator = connectionProperties.keySet()
						.iterator();

				while (iterator.hasNext()) {

					String next = (String) iterator.next();

					if (next.equals("csfkey")
							|| next.equals("csfMap")) {

						// Removing through the iterator avoids ConcurrentModificationException,
						// which a direct remove on the properties would cause during the loop.
						iterator.remove();

						continue;
					}
				}
			} else {

				// the default csf key must always be re-generated unless this
				// is
				// a none policy
				String csfVal = newProperties
						.getProperty("csfkey");

				// A credential value missing from the new properties leaves any stored value in
				// place; only present values overwrite.
				if (csfVal != null) {

					connectionProperties.setProperty(
							"csfkey", csfVal);
				}

				String csfMap = newProperties
						.getProperty("csfMap");

				if (csfMap != null) {

					connectionProperties.setProperty(
							"csfMap", csfMap);
				}

				// for oauth authorizastion code set the scope property; a value missing from the
				// new properties is removed, as Properties holds no null

				if (SecurityPolicy.OAUTH_AUTHORIZATION_CODE_CREDENTIALS == newPolicy) {

					if (newProperties.getProperty("oauth.scope") != null) {
						connectionProperties.setProperty("oauth.scope", newProperties.getProperty("oauth.scope"));
					} else {
						connectionProperties.remove("oauth.scope");
					}

					if (newProperties.getProperty("oauth.access.token.uri") != null) {
						connectionProperties.setProperty("oauth.access.token.uri", newProperties.getProperty("oauth.access.token.uri"));
					} else {
						connectionProperties.remove("oauth.access.token.uri");
					}
				}
			}

			// The policy ID is recorded for every policy, including NONE, so the merged properties
			// always name the current policy.
			connectionProperties.setProperty(
					"securityPolicy", newPolicy.getID());
		}

		updateAgentSpecificConnectionProperties(connectionProperties,
				newProperties);

		cloudConnection.setConnectionProperties(connectionProperties);

	}

	/**
	 * Every call returns a new file-based strategy for the given directory; no strategy is shared
	 * between outputs.
	 */
	private ResourceCreationStrategy getResourceCreationStrategy(File dir) {

		return new FileResourceCreationStrategy(dir);
	}

	private DiscoveryService createDiscoveryService(
			ConnectivityServiceContext serviceContext,
			ApplicationInstance instance) throws ConnectivityServiceException {

		DiscoveryService service = null;

		ConnectivityServiceFactory factory = new ConnectivityServiceFactory(
				serviceContext);

		// A new factory is built on each call; the discovery service it returns supplies the
		// connection, the activation hooks and the runtime generator.
		service = factory.getDiscoveryService(instance);

		return service;
	}

	private ApplicationType getApplicationType(
			ConnectivityServiceContext serviceContext, String applicationTypeRef)
			throws ConnectivityServiceException {

		ApplicationType type = null;

		ConnectivityServiceFactory factory = new ConnectivityServiceFactory(
				serviceContext);

		ApplicationTypesService service = factory.getApplicationTypesService();
		try {
			// Persistence failures are rewrapped with their message, so callers only see
			// ConnectivityServiceException.
			type = service.findApplicationTypeByName(applicationTypeRef);
		} catch (PersistenceException e) {

			throw new ConnectivityServiceException(e.getMessage(), e);
		}

		return type;
	}

	private ApplicationInstance getApplicationInstance(
			ConnectivityServiceContext serviceContext, String instanceCode)
			throws ConnectivityServiceException {
		ApplicationInstance instance = null;
		ConnectivityServiceFactory factory = new ConnectivityServiceFactory(
				serviceContext);
		ApplicationInstancesService service = factory
				.getApplicationInstanceService();
		try {
			instance = service.findApplicationInstanceByInstanceCode(instanceCode);
		} catch (PersistenceException e) {
			throw new ConnectivityServiceException(e.getMessage(), e);
		}
		return instance;
	}

	/**
	 * Returns true if any attachment changed a connection property or an operation property. Both
	 * flags only go from false to true, so one changed attachment is enough.
	 */
	private boolean processAttachmentArtifacts(boolean removeWSDLProperty,
			Logger logger, ApplicationInstance instance,
			AdapterPluginContext pluginContext, File wsdlFile, File jcaDir,
			List<String> filesToRemove) throws IOException {
		File wsdlDir = wsdlFile.getParentFile();
		boolean needsRegen = false;

		boolean opNeedsRegen = false;

		if (!instance.hasAttachments()) {
			return false;
		}

		Properties connectionProperties = (Properties) pluginContext
				.getContextObject("connectionProperties");

		for (Attachment att : instance.getAttachments()) {
			logger.info("Processing attachment " + att.getAttachmentName()
					+ " for property " + att.getAttachmentPropertyName());

			boolean targetWSDLURLProperty = false;

			if ((att.getAttachmentPropertyName() != null)
					&& (att.getAttachmentPropertyName()
							.equals("targetWSDLURL"))) {

				// The uploaded WSDL is merged into the model when its signature differs from the
				// one in the integration WSDL or, if present, from the one in the runtime WSDL.
				if (requiresRuntimeIntegrationModelUpdate((Definition) pluginContext
						.getContextObject("wsdlDefinition"), instance, att)
						|| (isRTwsdlPresent(pluginContext) && requiresRuntimeIntegrationModelUpdate(
								(Definition) pluginContext
										.getContextObject("RTWSDLDEF"),
								instance, att))) {

					logger.info("Changes have been detected in the uploaded file for property "
							+ att.getAttachmentPropertyName()
							+ ". The runtime integration model ");

					updateRuntimeIntegrationModel(connectionProperties,
							removeWSDLProperty, logger, att, pluginContext,
							wsdlFile);
				}

				// Marks the attachment as the WSDL property, so the removal branch below can apply
				// to it.
				targetWSDLURLProperty = true;
			}

			boolean tmpConnectionRegen = false;

			tmpConnectionRegen = requireConnectionPropertyAttachments(logger,
					connectionProperties, att);

			if (!needsRegen) {
				needsRegen = tmpConnectionRegen;
			}

			if (tmpConnectionRegen) {

				// For a non-persistent targetWSDLURL property, the stored location is recorded for
				// deletion, the file at that path is deleted if it exists, and the property is
				// removed instead of being rewritten.
				if (targetWSDLURLProperty && removeWSDLProperty) {

					String wsdlLocation = connectionProperties
							.getProperty("targetWSDLURL");

					if (filesToRemove != null) {
						filesToRemove.add(wsdlLocation);
					}

					File f = new File(wsdlLocation);

					if (f.exists()) {
						f.delete();
					}

					connectionProperties
							.remove("targetWSDLURL");
				} else {
					processAttachment(logger, connectionProperties, att,
							wsdlDir);
				}
			}

			// Operation properties are checked only when the attachment matched no connection
			// property, so one attachment updates either connection or operation properties, not
			// both.
			if (!tmpConnectionRegen) {

				opNeedsRegen = generateOperationPropertyAttachments(logger,
						pluginContext, wsdlDir, opNeedsRegen, att);
			}
		}

		// The non-short-circuit OR joins two plain booleans; with no side effects it yields the
		// same result as ||.
		return needsRegen | opNeedsRegen;
	}

	/**
	 * Defaults to true: the model counts as outdated unless both signatures are known and equal. A
	 * missing definition, model, metadata or signature, or a WSDL parse error, all force the
	 * update.
	 */
	private boolean requiresRuntimeIntegrationModelUpdate(Definition def,
			ApplicationInstance instance, Attachment att) {

		boolean requiresUpdate = true;

		String sigToCompare = null;

		if (def != null) {

			try {
				RuntimeIntegrationModel rim = CommonUtils
						.getRuntimeIntegrationModel(def);

				if (rim != null) {

					SourceWSDLMetadata swm = rim.getSourceWSDLMetadata();

					if (swm != null) {

						sigToCompare = swm.getSignature();
					}
				}
			} catch (WSDLException e) {
				e.printStackTrace();
			}
		}

		String signature = att.getSignature();

		if ((signature != null) && (sigToCompare != null)) {

			requiresUpdate = !(signature.equals(sigToCompare));
		}

		return requiresUpdate;
	}

	private void updateRuntimeIntegrationModel(
			Properties connectionProperties, boolean removeWSDLProperty,
			Logger logger, Attachment att, AdapterPluginContext pluginContext,
			File wsdlFile) {

		// Works only when the attachment decodes to content. If the integration WSDL already has a
		// runtime model, the model is replaced; if not, a new one is added only when the WSDL
		// property is removable.
		String wsdlContent = att.getDecodedContent();

		if (wsdlContent != null) {

			Definition def = null;

			Definition integrationWSDL = (Definition) pluginContext
					.getContextObject("wsdlDefinition");

			RuntimeIntegrationModel rim = null;

			if (integrationWSDL != null) {

				try {
					rim = CommonUtils.getRuntimeIntegrationModel(integrationWSDL);

				} catch (WSDLException w) {

					logger.log(Level.WARNING,
							"Unable to retrieve runtime integration model");
				}
			}

			if (rim != null) {

				try {

					// getBytes() uses the platform default charset to turn the decoded text back
					// into bytes for parsing.
					def = CommonUtils.parseWSDL(new ByteArrayInputStream(
							wsdlContent.getBytes()), true);

					logger.log(Level.INFO, "Successfully parsed WSDL for uploaded file " + att.getAttachmentName());

					SourceWSDLMetadata swm = buildSourceWSDLMetadata(att,
							pluginContext, def);

					// Existing cloud model elements are removed first, so the definition holds
					// only the new one after the add.
					removeRuntimeIntegrationModel(integrationWSDL);

					RuntimeIntegrationModel newRim = new RuntimeIntegrationModel();

					newRim.setSourceWSDLMetadata(swm);

					integrationWSDL.addExtensibilityElement(newRim);
					// The namespace is declared with the prefix and URI of the model just read, so
					// the serialized element resolves.
					integrationWSDL.addNamespace(rim.getElementType()
							.getPrefix(), rim.getElementType()
							.getNamespaceURI());

					serializeUpdatedDefinition(integrationWSDL, wsdlFile);

					// now check if an RT Wsdl is present and update it also if
					// it
					// is

					if (isRTwsdlPresent(pluginContext)) {

						Definition rtWSDL = (Definition) pluginContext
								.getContextObject("RTWSDLDEF");

						removeRuntimeIntegrationModel(rtWSDL);

						// The runtime WSDL gets the same model object and is written to the
						// sibling file with "_RT" before its extension.
						rtWSDL.addExtensibilityElement(newRim);
						rtWSDL.addNamespace(rim.getElementType().getPrefix(),
								rim.getElementType().getNamespaceURI());

						serializeUpdatedDefinition(rtWSDL,
								getRTWSDLFile(wsdlFile));
					}

				} catch (Exception e) {

					e.printStackTrace();

					logger.log(Level.SEVERE,
							"Failed to process runtime integration model in WSDL for uploaded file "
									+ att.getAttachmentName(), e);

					// A failure is logged and swallowed: the caller carries on, and files written
					// before the failure stay as they are.
					return;
				}
			} else if (removeWSDLProperty) {

				// no runtime integration model exists yet in the integration
				// WSDL, so add one built from the new content.

				try {

					def = CommonUtils.parseWSDL(new ByteArrayInputStream(
							wsdlContent.getBytes()), true);

					logger.log(Level.INFO, "Successfully parsed WSDL for uploaded file " + att.getAttachmentName());

					SourceWSDLMetadata swm = buildSourceWSDLMetadata(att,
							pluginContext, def);

					RuntimeIntegrationModel newRim = new RuntimeIntegrationModel();

					newRim.setSourceWSDLMetadata(swm);

					integrationWSDL.addExtensibilityElement(newRim);
					integrationWSDL.addNamespace(newRim.getElementType()
							.getPrefix(), newRim.getElementType()
							.getNamespaceURI());

					serializeUpdatedDefinition(integrationWSDL, wsdlFile);

				} catch (Exception e) {

					e.printStackTrace();

					logger.log(Level.SEVERE,
							"Failed to process runtime integration model in WSDL for uploaded file "
									+ att.getAttachmentName(), e);

					return;
				}
			}
		}
	}

	private SourceWSDLMetadata buildSourceWSDLMetadata(Attachment att,
			AdapterPluginContext pluginContext, Definition def) {

		String serviceName = (String) pluginContext
				.getContextObject("targetService");

		String portName = (String) pluginContext
				.getContextObject("targetPort");

		// The service and port to describe come from the "targetService" and "targetPort" context
		// entries; the attachment's signature is stored so later activations can detect changes.
		SourceWSDLMetadata swm = CommonUtils
				.createEndpointMetadataFromDefinition(def, serviceName,
						portName);

		swm.setSignature(att.getSignature());

		return swm;
	}

	/**
	 * The first connection definition named targetWSDLURL decides: the property is removable only
	 * if it is not persistent. Without such a definition, or with a null list, the result is
	 * false.
	 */
	private boolean checkRemoveTargetWSDLURLProperty(ApplicationType applicationType) {

		boolean remove = false;

		List<PropertyDefinition> propertyDefinitions = applicationType.getConnectionInfo();

		if (propertyDefinitions != null) {

			Iterator iterator = propertyDefinitions.iterator();

			while (iterator.hasNext()) {

				PropertyDefinition def = (PropertyDefinition) iterator.next();

				if ((def.getPropertyName() != null)
						&& (def.getPropertyName()
								.equals("targetWSDLURL"))) {

					// remove it only if it is not persistent
					remove = !def.isPersistent();

					break;
				}
			}
		}

		return remove;
	}

	/**
	 * Removes every extension element whose qualified name matches CLOUD_EXTENSION in both local
	 * part and namespace. The removal goes through the list's iterator, which is expected to be
	 * the definition's own list.
	 */
	private void removeRuntimeIntegrationModel(Definition integrationWSDL) {

		List extensibilityElements = integrationWSDL.getExtensibilityElements();

		if (extensibilityElements != null) {

			Iterator it = extensibilityElements.iterator();

			while (it.hasNext()) {

				ExtensibilityElement element = (ExtensibilityElement) it.next();

				QName type = element.getElementType();

				if ((type != null)
						&& (type.getLocalPart()
								.equals(RuntimeIntegrationModel.CLOUD_EXTENSION
										.getLocalPart()))
						&& (type.getNamespaceURI()
								.equals(RuntimeIntegrationModel.CLOUD_EXTENSION
										.getNamespaceURI()))) {

					it.remove();
				}
			}
		}
	}

	private void serializeUpdatedDefinition(Definition integrationWSDL,
			File wsdlFile) throws FileNotFoundException, WSDLException {
		// Opening the stream truncates the target file before serialization starts, so a
		// serialization error propagates and leaves the file incomplete.
		FileOutputStream fos = new FileOutputStream(wsdlFile);

		try {

			CommonUtils.serializeWSDL(integrationWSDL, fos);

		} finally {

			try {
				fos.flush();
				fos.close();

			} catch (IOException e) {

				// Flush and close errors are only printed, so a serialization exception raised in
				// the try is not replaced by one from closing.
				e.printStackTrace();
			}
		}
	}

	/**
	 * The incoming flag is carried through and only ever set to true, so a true value from earlier
	 * attachments survives. Each operation whose properties match the attachment gets its property
	 * rewritten.
	 */
	private boolean generateOperationPropertyAttachments(Logger logger,
			AdapterPluginContext pluginContext, File wsdlDir,
			boolean opNeedsRegen, Attachment att) throws IOException {

		TransformationModel tm = (TransformationModel) pluginContext.getContextObject("transformationModel");

		if (tm != null) { // there are some operations mapped

			List<OperationMapping> operationMappings = tm.getOperationMappings();

			if (operationMappings != null) {

				for (OperationMapping mapping : operationMappings) {

					Properties opProps = mapping.getOperationProperties();

					if (opProps != null) {

						boolean tmpOpNeedsRegen = requireConnectionPropertyAttachments(logger, opProps, att);

						if (!opNeedsRegen) {

							opNeedsRegen = tmpOpNeedsRegen;
						}

						if (tmpOpNeedsRegen) {

							processAttachment(logger, opProps, att, wsdlDir);
						}
					}
				}
			}
		}
		return opNeedsRegen;
	}

	private void processAttachment(Logger logger,
			Properties propertiesToUpdate, Attachment att, File wsdlDir)
			throws IOException {
		// The property value becomes the URI of the written file, for example "file:/gen/a.wsdl",
		// rather than the attachment name.
		String attachmentPath = writeAttachment(att, wsdlDir);

		logger.info("Attachment contents written to " + attachmentPath);

		propertiesToUpdate.setProperty(att.getAttachmentPropertyName(),
				attachmentPath);
	}

	/**
	 * A property matches when its key equals the attachment's property name and either the
	 * attachment has no local file path or the current value equals the attachment name. The first
	 * match ends the scan; a null property set yields false.
	 */
	private boolean requireConnectionPropertyAttachments(Logger logger,
			Properties propertiesToUpdate, Attachment att) {
		boolean needsReGen = false;
		if (propertiesToUpdate != null) {
			for (Object key : propertiesToUpdate.keySet()) {
				if (att.getAttachmentPropertyName().equals(key)) {
					if (att.getLocalFilePath() == null) { // attachment has no
															// local file path
						logger.info("Property " + key
								+ " has an attachment - "
								+ att.getAttachmentName()
								+ " - and will be updated");
						needsReGen = true;
						break;
					}

					String propValue = propertiesToUpdate
							.getProperty((String) key);

					if (att.getAttachmentName().equals(propValue)) { // Override
																		// with
																		// same
																		// file
																		// name
						logger.info("Property " + key
								+ " has an attachment - "
								+ att.getAttachmentName()
								+ " - and will be updated");
						needsReGen = true;
						break;
					}
				}
			}
		}
		return needsReGen;
	}

	private String writeAttachment(Attachment att, File wsdlDir)
			throws IOException {
		// The file name comes from the attachment, so the resolved path is checked to stay inside
		// the WSDL directory before anything is written.
		File attachmentFile = new File(wsdlDir, att.getAttachmentName());

		// A null directory falls back to the current working directory, since the canonical path
		// of an empty path resolves there.
		if (!isWithinDirectory(wsdlDir != null ? wsdlDir : new File(""),
				attachmentFile)) {
			throw new IOException("Attachment name "
					+ att.getAttachmentName()
					+ " does not resolve to a file inside " + wsdlDir);
		}

		FileOutputStream fos = new FileOutputStream(attachmentFile);

		try {

			fos.write(att.getDecodedContentBytes());

			// The URI is built in the try, and the finally block closes the stream on both the
			// success and the failure path.
			return attachmentFile.toURI().toString();

		} finally {
			fos.close();
		}
	}

	/**
	 * Both paths are canonicalised, so ".." segments and links are resolved before comparison. The
	 * trailing separator makes "/gen" reject "/generated/x", because the base becomes "/gen/".
	 */
	private static boolean isWithinDirectory(File dir, File file)
			throws IOException {

		String base = dir.getCanonicalPath();

		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}

		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * On first activation there are no stored properties, so the result is false. Otherwise, a
	 * change is null to a value, a value to null, or two unequal values; two nulls mean no change.
	 */
	private boolean requiresAgentHandling(AdapterPluginContext pluginContext,
			CloudConnection cloudConnection) {

		boolean agentGroupChanged = false;

		Properties connectionProperties = (Properties) pluginContext
				.getContextObject("connectionProperties");

		Properties newProperties = cloudConnection.getConnectionProperties();

		if ((newProperties != null) && (connectionProperties != null)) {

			String origAgentGroup = connectionProperties
					.getProperty("agent");

			String newAgentGroup = newProperties
					.getProperty("agent");

			if ((origAgentGroup == null)) {

				if (newAgentGroup != null) {
					agentGroupChanged = true;
				}

			} else if (newAgentGroup == null) {

				agentGroupChanged = true;
			} else {

				agentGroupChanged = !origAgentGroup.equals(newAgentGroup);
			}
		}

		return agentGroupChanged;
	}

	/**
	 * A new agent group is copied and "onPremise" is set to "true". If the new properties name no
	 * group but the old ones do, both keys are removed; with neither, nothing changes.
	 */
	private void updateAgentSpecificConnectionProperties(
			Properties origProperties, Properties newProperties) {

		String newAgentGroup = newProperties.getProperty("agent");
		String origAgentGroup = origProperties.getProperty("agent");

		// inject new agent group name
		if (newAgentGroup != null) {

			origProperties.setProperty("agent",
					newAgentGroup);

			origProperties.setProperty("onPremise", "true");

		} else if (origAgentGroup != null) {

			// remove the agent handling related settings
			origProperties.remove("agent");
			origProperties.remove("onPremise");
		}
	}

	private boolean canActivateAtAgent(
			ConnectivityServiceContext serviceContext, String agentCode) {

		return AgentUtil.isAgentGroupAvailable(serviceContext, agentCode);
	}

	@Override
	public EventRegUnregStatusType processPostActivation(String applicationInstanceCode,Properties integrationServiceProperties) throws ConnectivityServiceException {

		ConnectivityServiceContext serviceContext = null;
		ApplicationInstance instance = null;
		DiscoveryService discovery = null;
		Properties connectionProperties = null;
		Logger logger = null;
		
		try {
			// When the platform reports no event resiliency support, the method returns before any
			// lookup is made.
			if(!CommonUtils.isEventResiliencySupported()){
				return EventRegUnregStatusType.REGTRATION_NOTSUPPORTED;			
			}
			serviceContext = ConnectivityServiceContextHolder.getContext();
			
			instance = getApplicationInstance(serviceContext, applicationInstanceCode);
			
			logger = serviceContext.getLogger();
			
			discovery = createDiscoveryService(serviceContext, instance);
	
			boolean requiresPostActivation = discovery.requiresPostActivation();
			
			// Only adapters that ask for post activation register a subscription; the others
			// report REGTRATION_NOTSUPPORTED.
			if(!requiresPostActivation){
				
				if(logger != null && logger.isLoggable(Level.INFO)){					
					
					logger.info("This integration service flow  DOES NOT require post activation::" + integrationServiceProperties.getProperty("flow.code"));
				}
				
				return EventRegUnregStatusType.REGTRATION_NOTSUPPORTED;
			}
			
			if(logger != null && logger.isLoggable(Level.INFO)){
				
				logger.info("This integration service requires post activation::" + integrationServiceProperties.getProperty("flow.code"));
			}
	
			// The application type lookup runs before registration, so a persistence failure there
			// stops it with ConnectivityServiceException.
			getApplicationType(serviceContext,
					instance.getApplicationTypeRef());
	
			connectionProperties = discovery.getConnection().getConnectionProperties();
			
			// Registration uses the connection's current properties, not the merged activation
			// set, together with the integration's own properties.
			return discovery.registerSubscription(connectionProperties,integrationServiceProperties);
			
		} catch( ConnectivityServiceException excp ){
			// Service exceptions pass through unchanged; any other failure is wrapped with
			// ERR_APPLICATION_ERROR and the instance code.
			throw excp;
		} catch (Exception excp) {
			ErrorDetail err = ErrorDetail.create(excp, CloudAdapterErrorCode.ERR_APPLICATION_ERROR, new String[] { applicationInstanceCode });
			throw new ConnectivityServiceException(err);
		}

	}
	

	@Override
	public EventRegUnregStatusType processPostDeActivation(String applicationInstanceCode,Properties integrationServiceProperties) throws ConnectivityServiceException {

		// The context and logger are read before the try, so the failure handlers below can log
		// the full stack trace.
		ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
		Logger logger = serviceContext.getLogger();
		EventRegUnregStatusType unregStatus = null;
		try {
			if(!CommonUtils.isEventResiliencySupported()){
				return EventRegUnregStatusType.UNREGTRATION_NOTSUPPORTED;
			}
			

			ApplicationInstance instance = getApplicationInstance(serviceContext,applicationInstanceCode);
	
			DiscoveryService discovery = createDiscoveryService(serviceContext,	instance);
	
			// Unlike post activation, the type lookup runs before the adapter is asked, so a
			// lookup failure stops deactivation even for adapters that need no unregistration.
			getApplicationType(serviceContext,
					instance.getApplicationTypeRef());
	
			boolean requiresPostDeActivation = discovery.requiresPostDeActivation();
			
			if(!requiresPostDeActivation){
				
				if(logger != null && logger.isLoggable(Level.INFO)){
					logger.info("This integration service DOES NOT require post de-activation::" + integrationServiceProperties.getProperty("flow.code"));
				}
				return EventRegUnregStatusType.UNREGTRATION_NOTSUPPORTED;
			}
			
			Properties connectionProperties = discovery.getConnection().getConnectionProperties();
	
			unregStatus = discovery.unregisterSubscription(connectionProperties,integrationServiceProperties);
			
		} catch( ConnectivityServiceException excp ){
			if( logger != null ){
				logger.severe(ExceptionUtils.getFullStackTrace(excp));
			}
			throw excp;
		} catch (Exception excp) {
			if( logger != null ){
				logger.severe(ExceptionUtils.getFullStackTrace(excp));
			}
			ErrorDetail err = ErrorDetail.create(excp, CloudAdapterErrorCode.ERR_APPLICATION_ERROR, new String[] { applicationInstanceCode });
			throw new ConnectivityServiceException(err);
		}
		// Holds the adapter's answer from unregisterSubscription; the not-supported cases return
		// earlier.
		return unregStatus;
	}
	

	/**
	 * Inserts "_RT" before the extension of the integration WSDL's URL and converts back to a
	 * file: ".../Int.wsdl" becomes ".../Int_RT.wsdl".
	 */
	private File getRTWSDLFile(File intWSDLFile) throws MalformedURLException,
			URISyntaxException {

		String intWSDL = intWSDLFile.toURI().toURL().toString();

		String extWithDot = intWSDL.substring(intWSDL.lastIndexOf("."));

		String rtWSDLURL = intWSDL.replace(extWithDot, "_RT" + extWithDot);

		return new File(new URL(rtWSDLURL).toURI());
	}

	/**
	 * Both the parsed runtime definition and its generated URI must be present in the context;
	 * either one alone does not count.
	 */
	private boolean isRTwsdlPresent(AdapterPluginContext pluginContext) {

		Definition rtWSDL = (Definition) pluginContext.getContextObject("RTWSDLDEF");

		URI rtWSDLURI = (URI) pluginContext.getContextObject("generatedRTWSDLURI");

		return (rtWSDLURI != null) && (rtWSDL != null);
	}

}

/*
 * Deploys, lists, looks up and removes cloud adapter plug-in archives, which are stored as zip
 * bytes through a persistence manager. deployArtifact can first run a whitelist scan on a
 * temporary copy. It then hashes the bytes, unpacks the zip and its META-INF/lib jars into an
 * Artifact, and checks the adapter name. If an active record exists it matches developer keys and
 * overwrites that record; otherwise it creates a new one. Every read path rebuilds
 * AdapterDeployment views by re-parsing the stored zip bytes with the same parseDeployment. All
 * methods share one static persistence manager, created lazily on first use.
 */
package oracle.cloud.connectivity.services;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.persistence.EntityManager;
import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBException;

import oracle.cloud.adapter.common.CloudAdapterArchiveScan;
import oracle.cloud.adapter.common.CloudAdapterInfo;
import oracle.cloud.adapter.common.CloudAdapterRegistry;
import oracle.cloud.adapter.common.CloudAdapterScanResult;
import oracle.cloud.adapter.common.deployment.AdapterArtifactDeploymentManager;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.persistence.PersistenceException;
import oracle.cloud.connectivity.persistence.jpa.AdapterDeploymentDAOImpl;
import oracle.cloud.connectivity.persistence.jpa.AdapterDeploymentDependencyDAOImpl;
import oracle.cloud.connectivity.persistence.jpa.AdapterDeploymentPersistenceManager;
import oracle.cloud.connectivity.persistence.jpa.AdapterDeploymentPersistenceManagerFactory;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginConfig;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudAdapterErrorCode;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapterException;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorCode;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;

/**
 *
 * The purpose of this deployment manager is to manage cloud adapter plug-ins.
 * It parses the uploaded zip and verifies the following:
 * 
 * 1. It expects to find a 'META-INF/cloud-adapter.xml' 2. The adapter plug-in
 * id in the plugin id field of the plug is not one being used as an
 * out-of-the-box adapter and consists only of letters and underscores.
 * 
 * If the above conditions are met the adapter is deployed successfully.
 * 
 **/

public class CloudAdapterDeploymentManager implements
    AdapterArtifactDeploymentManager {

  /**
   * Shared by every instance; per-deployment detail is logged at FINE and outcomes at INFO.
   */
  protected static Logger serviceLogger =
            Logger.getLogger("oracle.soa.adapter.cloud");
  /**
   * Static, so one persistence manager serves every instance; it stays null until
   * initializePersistenceManager first runs, and each method that touches storage checks or calls
   * that first.
   */
  private static AdapterDeploymentPersistenceManager persistenceManager;

  /**
   * Zip entry names starting with this prefix are kept as dependency jars and are also unpacked
   * into the artifact's resources.
   */
  private static final String DYN_LIB_FOLDER = "META-INF/lib";
  /**
   * Digest name passed to MessageDigest for the deployment signature; deployArtifact maps
   * NoSuchAlgorithmException to a ConnectivityServiceException.
   */
  private static final String SIGNATURE_ALGORITHM = "SHA-256";
  /**
   * Anchored at both ends, so the whole name must be letters or underscores: "my_adapter" matches,
   * "adapter2" and "my-adapter" do not. The empty string would match, which is why
   * validatePluginId rejects blank input before using it.
   */
  private static final String pluginIDValidationPattern = "^[A-Za-z_]*$";
  
  /**
   * The name of this deployment manager.
   */
  public static final String MANAGER_NAME = "CloudAdapterDeploymentManager";

  /**
   * Getter for the name of the manager.
   * 
   * @return the String name.
   */
  public String getManagerName() {
    return MANAGER_NAME;
  }

  /**
   * Parses the zip and then deploys the adapter contained in the deployment
   * file.
   */
  @Override
  public AdapterDeployment deployArtifact(byte[] deploymentData,
                                          String deploymentName,
                                          boolean validate)
      throws ConnectivityServiceException {
    // Falls back to "Guest" both when there is no service context and when the context has no
    // current user, so the recorded deployer is never null.
    String userID = "Guest";
    ConnectivityServiceContext context =
      ConnectivityServiceContextHolder.getContext();
    if (context != null)
    {
        String currentUserID = context.getCurrentUserID();
        userID = (currentUserID != null) ? currentUserID : "Guest";
    }
    // The whitelist scan runs before any parsing or persistence, so a failed scan stops the
    // deployment without touching stored records.
    if (validate) {
      validateDeployment(deploymentData, deploymentName, context);
    }
    String hash = null;
    // Wraps the in-memory bytes; the finally block closes it whichever way the method exits.
    ZipInputStream zis =
      new ZipInputStream(new ByteArrayInputStream(deploymentData));

    try {
      // The hash is taken over the whole uploaded byte array rather than the unpacked entries, so
      // identical uploads give identical signatures.
      hash = calculateHash(deploymentData);
      serviceLogger.log(Level.FINE,
          "Deploying adapter with name " + deploymentName + "\n" +
          "Signature: " + hash);
      // The artifact must be parsed and verified before the lookup, because the lookup key is the
      // lowercased adapter name read from META-INF/cloud-adapter.xml.
      Artifact deploymentArtifact = parseDeployment(zis);
      verifyDeploymentArtifact(deploymentArtifact, deploymentName);
      AdapterDeploymentDAOImpl persistedDeployment =
        loadPersistedDeployment(deploymentArtifact);
      Date lastModified = new Date();
      // An existing active record under the same lowercased name means an upgrade; its developer
      // key must match the archive's before the record is overwritten in place.
      if (persistedDeployment != null) {
        serviceLogger.info("Found existing deployment for " + deploymentName +
                ". Version " + persistedDeployment.getVersion() + " of adapter " +
                persistedDeployment.getArtifactID());
        validateDeploymentKeys((AdapterPluginConfig)deploymentArtifact.getPluginConfig(), persistedDeployment);
        updateDeployment(persistedDeployment, deploymentArtifact, hash, deploymentData,
                           userID, deploymentName, lastModified);
      } else {
        serviceLogger.info("No existing deployment for " + deploymentName +" creating new deployment.");
        persistNewDeployment(deploymentArtifact, hash, deploymentData,
                             userID, deploymentName, lastModified);
      }
      // The returned view is built from the in-memory artifact and the same hash, user and
      // timestamp just written, not re-read from storage.
      return createAdapterDeployment(deploymentArtifact, hash, userID, lastModified);
    } catch (NoSuchAlgorithmException e) {
      throw new ConnectivityServiceException(e);
    } catch (IOException e) {
      // Zip read failures are reported as a deployment format error that carries the IO message.
      ErrorCode deploymentFormat = CloudAdapterErrorCode.ERR_DEPLOYMENT_FORMAT;
      ErrorDetail detail = new ErrorDetail(e.getMessage(), deploymentFormat.getErrorCode(), e);
      throw new ConnectivityServiceException(detail);

    } catch (JAXBException e) {
      // XML binding failures from loading the plug-in config get a fixed code and a message naming
      // the deployment.
      ErrorDetail error = new ErrorDetail("Failed to deploy " + deploymentName, "CLOUD-OO05", e);
      throw new ConnectivityServiceException(error);
    } catch(ConnectivityServiceException e){
      // Rethrow with the same error detail
      throw new ConnectivityServiceException(e.getErrorDetail());
    }catch (CloudApplicationAdapterException e) {
	// Plug-in API exceptions are wrapped whole, without building an error detail.
	throw new ConnectivityServiceException(e);
    }finally {
      try {
        // A close failure only logs a warning, so it never replaces the method's result or its
        // exception.
        zis.close();
      } catch (IOException e) {
        serviceLogger.warning("Unable to close zip stream for deployment " +
                              deploymentData);
      }
    }
  }


  /**
   * Verify that the adapter has the required meta data file and fall outside the range of
   * out-of-the-box adapter IDs.
   *
   * @param deploymentArtifact
   * @param deploymentName
   * @throws ConnectivityServiceException
   */
  private void verifyDeploymentArtifact(Artifact deploymentArtifact,
                                        String deploymentName) throws ConnectivityServiceException {
    // A null config means parseDeployment met no META-INF/cloud-adapter.xml entry, since that
    // entry is the only place the config is set.
    AdapterPluginConfig config =
        (AdapterPluginConfig)deploymentArtifact.getPluginConfig();

    if (config == null) {
      ErrorDetail err =
          ErrorDetail.create(CloudAdapterErrorCode.ERR_MISSING_DEPLOYMENTCONFIG, null, new String[]{deploymentName});
      throw new ConnectivityServiceException(err);
    }

    // The lookup uses the lowercased name, so "SalesApp" and "salesapp" find the same registry
    // entry. Only a system adapter counts as a conflict; a registered non-system adapter with that
    // name passes here and becomes an upgrade later.
    CloudAdapterInfo info =
        CloudAdapterRegistry.getRegisteredAdapter(config.getAdapterName().toLowerCase());
    if (info != null &&
        info.isSystemCloudAdapter()) {
      ErrorDetail err =
          ErrorDetail.create(CloudAdapterErrorCode.ERR_PREINSTALLED_CONFLICT, null, new String[]{config.getAdapterName()});
      throw new ConnectivityServiceException(err);
    }
    // This check comes after the registry check, so a name that is both preinstalled and malformed
    // reports the preinstalled conflict.
    if(!validatePluginId(config.getAdapterName())){
        ErrorDetail err =
            ErrorDetail.create(CloudAdapterErrorCode.ERR_VAL_PLUGIN_FAILED, null, new String[]{config.getAdapterName()});
        throw new ConnectivityServiceException(err);
    }
  }
  
  /**
   * Throws for null or blank input instead of returning; otherwise returns whether the whole name
   * fits the pattern. For example, "crm_v" gives true and "crm v2" gives false, while "   " throws
   * because it trims to empty.
   */
  private boolean validatePluginId(String input) throws ConnectivityServiceException{
      serviceLogger.log(Level.FINE, "Adapter Plugin Id is "+ input);
      if(input == null || input.trim().equals("")){
          ErrorDetail err =
              ErrorDetail.create(CloudAdapterErrorCode.ERR_VAL_PLUGIN_FAILED, null, new String[]{input});
          throw new ConnectivityServiceException(err);
      }
      // The pattern is compiled again on each call; it holds no state between deployments.
      Pattern p = Pattern.compile(pluginIDValidationPattern);
      Matcher m = p.matcher(input);
      return m.find();
  }

  /**
   * This method validates the key found in the deployment archive against the
   * key used to persist the type.
   *
   * @param pluginConfig
   * @param persistedDeployment
   * @throws ConnectivityServiceException
   */
  protected void validateDeploymentKeys(AdapterPluginConfig pluginConfig, AdapterDeploymentDAOImpl persistedDeployment) throws ConnectivityServiceException {

      // If we can't find the developer key in the xml we will use a sample key.
      if(pluginConfig.getDeveloperKey() == null){
          // The placeholder is set on the passed config object, so the comparison below and any
          // later reader of this same object see it.
          pluginConfig.setDeveloperKey("U0FNUExFfGM3NDA3ZWU5LWJkMjItNDI5MS04ZGZhLWNiOTk1MThjOGY1MAo");
      }
      try {

          // Check for the sample key and log a warning.
          if(pluginConfig.getDeveloperKey().equals("U0FNUExFfGM3NDA3ZWU5LWJkMjItNDI5MS04ZGZhLWNiOTk1MThjOGY1MAo")){
              // Only a warning: the placeholder skips decoding and goes straight to the comparison
              // with the stored key.
              serviceLogger.warning("Found a sample developer key while deploying adapter '"+pluginConfig.getAdapterName()+"'.");
          } else {
              // Decode and validate the developer key.
              String decodedKey = getDecodedDeveloperKey(pluginConfig.getDeveloperKey());
              // split takes a regex, so the bar sits in a character class to be matched literally.
              // Trailing empty strings are dropped: "a|b" gives 2 parts and passes, while "a|b|c"
              // gives 3 and "a|" gives 1, and both of those are rejected.
              String[] keyParts = decodedKey.split("[|]");
              if(keyParts.length != 2) {
                  ErrorDetail err =
                          ErrorDetail.create(CloudAdapterErrorCode.ERR_INVALID_KEY, null, new String[]{pluginConfig.getDeveloperKey(),
                      pluginConfig.getAdapterName()});
                  throw new ConnectivityServiceException(err);
              }
          }

          // Ensure the developer key found in the persisted deployment matches the developer key
          // in the adapter archive.
          if (!persistedDeployment.getDeveloperKey().equals(pluginConfig.getDeveloperKey())) {
              // The encoded strings are compared exactly. A record saved without a key holds the
              // same placeholder, because populateDeploymentDAO substitutes it too, so a keyless
              // archive can replace a keyless record.
              ErrorDetail err =
                      ErrorDetail.create(CloudAdapterErrorCode.ERR_UNAUTHORIZED_DEPLOYMENT, null, new String[]{pluginConfig.getAdapterName()});
              throw new ConnectivityServiceException(err);
          }

      } catch (IllegalArgumentException e) {
          // If the decoder fails, fail the deployment.
          ErrorDetail err =
                  ErrorDetail.create(CloudAdapterErrorCode.ERR_INVALID_KEY, e, new String[]{pluginConfig.getDeveloperKey(),
              pluginConfig.getAdapterName()});
          // Reached when decoding the key raises IllegalArgumentException; the raw key and adapter
          // name go into the error.
          throw new ConnectivityServiceException(err);
      }
  }

  /**
   * Writes the archive to a temporary file and scans it with the scanner configuration from the
   * classpath, logging each file's results. Unless the overall status reads PASSED, it throws
   * ERR_SCAN_FAILED with a link to the scan report. The temporary file is removed in the finally
   * block on both paths.
   */
  private void validateDeployment(byte[] adapterContents, String name, ConnectivityServiceContext context) throws ConnectivityServiceException {
    //Write byte data to temp file
    File tmpAdapterFile = ServiceUtils.createTmpFile(name);
    String hostUrl = null;
    String reportFile_restUri = null;
    try {

				// Try-with-resources closes the stream before the scan reads the file, so the
				// scanner sees the full content.
				try (FileOutputStream fos = new FileOutputStream(tmpAdapterFile);) {
      fos.write(adapterContents);
        } catch (FileNotFoundException e) {
            throw new ConnectivityServiceException("Unable to validate deployment. Cannot copy contents to " +
                                                   tmpAdapterFile.getAbsolutePath(), e);
    } catch (IOException e) {
            throw new ConnectivityServiceException("Unable to validate deployment. Error while writing contents to " +
                                                   tmpAdapterFile.getAbsolutePath(), e);
        }
      HashMap scanResultsMap = null;
        // The configuration is read from the classpath root, and its stream is closed once
        // scanFiles returns.
        try (InputStream configInputStream  = this.getClass().getResourceAsStream("/META-INF/configuration.xml");) {
            serviceLogger.log(Level.INFO, "Attempting to validate " + name + " against the Cloud Adapter SDK Whitelist");
           scanResultsMap = CloudAdapterArchiveScan.scanFiles(tmpAdapterFile, configInputStream);
      } catch (IOException e) {
            throw new ConnectivityServiceException("Unable to validate deployment. Error while scanning " +
                                                   tmpAdapterFile.getAbsolutePath(), e);
      }  
      // The map holds one status entry under the key "OVERALL STATUS" beside per-file
      // CloudAdapterScanResult values.
      serviceLogger.log(Level.FINE, "Whitelist Validation Scanning Status = " + scanResultsMap.get("OVERALL STATUS"));
      Iterator it = scanResultsMap.entrySet().iterator();
      CloudAdapterScanResult scanResult= null; 
      while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
              
	        // Skips the status entry so only per-file results reach the cast; scanResult keeps the
	        // last one visited, and that result's report path is used below.
	        if (pair.getKey() != "OVERALL STATUS") {
	       scanResult = (CloudAdapterScanResult) pair.getValue();
                serviceLogger.info("FILENAME = " + scanResult.getFileName());
              serviceLogger.info("NO_OF_FAILURES = " + scanResult.getNoOfFailures());
                serviceLogger.info("NO_OF_HINTS = " + scanResult.getNoOfHints());
              serviceLogger.info("NO_OF_WARNINGS = " + scanResult.getNoOfWarnings());
              serviceLogger.info("REPORT_FILE_PATH = " + scanResult.getReportFilePath());
                serviceLogger.info("STATUS = " + scanResult.getStatus() + "\n");
	    }
      }
      // The comparison ignores case, so "passed" also lets the deployment go on; any other text
      // fails it.
      if (!scanResultsMap.get("OVERALL STATUS").toString().equalsIgnoreCase("PASSED")) {
          try {
              // The host comes first from the context's service request; only when that is null is
              // it taken from a method called by reflection on a class loaded by name.
              hostUrl = context.getServiceRequest();
              serviceLogger.log(Level.INFO, "serviceRequest  from Context " + hostUrl);
              if (hostUrl == null) {
                  Class urlUtilClz = Class.forName("com.oracle.ics.abstraction.api.util.UrlUtil");
                  Object obj = urlUtilClz.newInstance();
                  Method getAdminServerHttpPortMethod = urlUtilClz.getDeclaredMethod("getAdminServerHttpPort", null);
                  hostUrl = (String) getAdminServerHttpPortMethod.invoke(obj, null);
                  serviceLogger.info("Adapter Whitelist Scan = hostUrl " + hostUrl);
              }
	      serviceLogger.log(Level.INFO, "Adapter Whitelist Scan = hostUrl " + hostUrl);
          } catch (Exception e) {
              // Any failure in this block, including class loading or invocation errors, ends up
              // as this single message without the cause.
              throw new ConnectivityServiceException("Exception while getting the Host URL");
          }
          File reportFile = new File(scanResult.getReportFilePath());
          // Drops the report file's last extension to form the link: host "H" with report
          // "/tmp/scan_42.html" gives "H/ccapi/connectivity/v1/scanlogs/scan_42".
          reportFile_restUri = hostUrl + "/ccapi/connectivity/v1/scanlogs/" + reportFile.getName().substring(0, reportFile.getName().lastIndexOf("."));
          serviceLogger.log(Level.FINE, "Adapter Scan Log  reportFileRestUri " + reportFile_restUri);
	  serviceLogger.log(Level.FINE, "Whitelist scanning failed for adapter " + name);
          ErrorCode scanFailedError =
              CloudAdapterErrorCode.ERR_SCAN_FAILED;
          // The link is embedded as "{Clicking Here,uri}" in the localized message argument, and
          // the error detail carries no cause.
          ErrorDetail errorDetail =
              new ErrorDetail(CloudAdapterErrorCode.getLocalizedMessage(scanFailedError.getResourceBundle(), scanFailedError.getMessageId(),
                                            new String[] {". Scan Report File can be viewed by {Clicking Here," +
                              reportFile_restUri +"}"}), scanFailedError.getErrorCode(), null);
          throw new ConnectivityServiceException(errorDetail);
      }
    }finally{
      // Runs whether validation passes or throws, so no temporary copy of the archive is left
      // behind.
      if(tmpAdapterFile != null && tmpAdapterFile.exists()){
        tmpAdapterFile.delete();
      }
    }
  }

  /**
   * Appends one "=" before Base64 decoding and builds the text with the platform default charset.
   * validateDeploymentKeys catches IllegalArgumentException around this call and reports
   * ERR_INVALID_KEY.
   */
  private String getDecodedDeveloperKey(String developerKey) throws ConnectivityServiceException {
          /* Decode Developer Key */
          String keyToConvert = developerKey + "=";
          byte[] devKeyContent = DatatypeConverter.parseBase64Binary(keyToConvert);
          return new String(devKeyContent);
  }

  /**
   * Builds the caller-facing view, with the lowercased adapter name as its id. Version comes
   * straight from the config, so null stays null here, while the stored record defaults to
   * "1.0.0". Every view built here is marked deployed and registered.
   */
  protected AdapterDeployment createAdapterDeployment(Artifact deploymentArtifact,
                                                      String hash,
                                                      String userID,
                                                      Date lastModified) {
    AdapterPluginConfig pluginConfig =
      (AdapterPluginConfig)deploymentArtifact.getPluginConfig();
    AdapterDeployment deployment =
      new AdapterDeployment(deploymentArtifact, pluginConfig.getAdapterName().toLowerCase(),
                            pluginConfig.getPluginVersion());
    deployment.setUserid(userID);
    deployment.setSignature(hash);
    deployment.setLastModified(lastModified.getTime());
    deployment.setDeploymentStatus(AdapterDeployment.DEPLOYMENT_STATE.DEPLOYED.toString());
    deployment.setRegistrationStatus(AdapterRegistrationService.REGISTRATION_STATUS.REGISTERED.toString());
    return deployment;
  }

  protected void persistNewDeployment(Artifact deploymentArtifact,
                                      String hash,
                                      byte[] deploymentData,
                                      String userID,
                                      String deploymentName,
                                      Date lastModified) throws ConnectivityServiceException {
    // Lazy start, since this may be the first storage call made on any instance.
    if (persistenceManager == null) {
      initializePersistenceManager();
    }
    
    AdapterDeploymentDAOImpl dao = new AdapterDeploymentDAOImpl();
    AdapterPluginConfig pluginConfig =
      (AdapterPluginConfig)deploymentArtifact.getPluginConfig();
    // Only new records get an artifact ID here, taken from the lowercased adapter name; updates
    // keep their stored ID. Either way the record matches the key that loadPersistedDeployment
    // looks up.
    String artifactID = pluginConfig.getAdapterName().toLowerCase();
    dao.setArtifactID(artifactID);
    populateDeploymentDAO(dao, deploymentArtifact, hash, deploymentData,
                              userID, deploymentName, lastModified);
    try {
      // Save failures name the deployment, which populateDeploymentDAO has just set as the
      // artifact name.
      persistenceManager.createAdapterDeployment(dao);
    } catch (PersistenceException e) {
      ErrorDetail err =
            ErrorDetail.create(CloudAdapterErrorCode.ERR_PERSISTENCE_SAVE, e, new String[]{dao.getArtifactName(), e.getMessage()});
      throw new ConnectivityServiceException(err);
      }

    }


  protected void updateDeployment(AdapterDeploymentDAOImpl persistedDeployment,
                                  Artifact deploymentArtifact,
                                  String signature,
                                  byte[] content,
                                  String userID,
                                  String deploymentName,
                                  Date lastModified) throws ConnectivityServiceException {
    // Lazy start, as in persistNewDeployment.
    if (persistenceManager == null) {
      initializePersistenceManager();
    }
    
    // Overwrites the found record in place with the new bytes, signature, deployer, time, version
    // and key, and replaces its dependency rows before saving. The earlier archive content does
    // not survive in this record.
    populateDeploymentDAO(persistedDeployment, deploymentArtifact, signature, content,
                              userID, deploymentName, lastModified);
    try {
      persistenceManager.updateAdapterDeployment(persistedDeployment);
    } catch (PersistenceException e) {
      ErrorDetail err =
            ErrorDetail.create(CloudAdapterErrorCode.ERR_PERSISTENCE_SAVE, e, new String[]{persistedDeployment.getArtifactName(), e.getMessage()});
      throw new ConnectivityServiceException(err);
      }

    }

  /**
   * Replaces the dependencies recorded on the persisted deployment with the
   * dependencies of the current deployment archive. An archive without dependencies
   * clears the recorded ones.
   * @param persistedDeployment existing record in the server
   * @param deploymentArtifact current deployment archive.
   */
   private void populateDependencies(AdapterDeploymentDAOImpl persistedDeployment, Artifact deploymentArtifact) {
            // Both a null list and an empty list clear the recorded dependencies and return early.
            List<Dependency> dependencies = deploymentArtifact.getDependencies();
            if (dependencies == null || dependencies.size()==0) {
                if (persistedDeployment.getDependencies() != null)
                    persistedDeployment.getDependencies().clear();
                return;
            }
            List<AdapterDeploymentDependencyDAOImpl>  persistedDeploymentDependencies = persistedDeployment.getDependencies();
            // Clearing and reusing the existing list keeps the same collection on the record; a
            // new list is made only when the record had none.
            if (persistedDeploymentDependencies != null)
            	persistedDeploymentDependencies.clear();
            else
            	persistedDeploymentDependencies =  new ArrayList<AdapterDeploymentDependencyDAOImpl> ();
            for (Dependency dep : dependencies) {
                    AdapterDeploymentDependencyDAOImpl dao = new AdapterDeploymentDependencyDAOImpl();
                    // Each dependency row points back to its owning deployment record.
                    dao.setAdapterDeployment(persistedDeployment);
                    dao.setDependencyName(dep.getDependencyName());
                    dao.setDependencyData(dep.getDependencyContent());
                    persistedDeploymentDependencies.add(dao);
                }
                // Set even when the old list was reused, so the new-list case also gets attached.
                persistedDeployment.setDependencies(persistedDeploymentDependencies);
            }


            /**
             * Shared by create and update so both write the same fields; type 0, active 1 and
             * tenant "none" are written on every save.
             */
            private void populateDeploymentDAO(AdapterDeploymentDAOImpl persistedDeployment, Artifact deploymentArtifact,
                                   String signature,
                                   byte[] content, String userID, String deploymentName, Date lastModified) throws ConnectivityServiceException {
        persistedDeployment.setSignature(signature);
        persistedDeployment.setArtifactData(content);
        persistedDeployment.setLastModified(lastModified);
        persistedDeployment.setDeployedBy(userID);
        // Always refresh the dependencies so that stale jars are replaced.
        populateDependencies(persistedDeployment, deploymentArtifact);
        
        persistedDeployment.setArtifactName(deploymentName);
        persistedDeployment.setType(new Short((short)0));
        persistedDeployment.setActive(new Short((short)1));
        AdapterPluginConfig pluginConfig =
            (AdapterPluginConfig)deploymentArtifact.getPluginConfig();
        String version = pluginConfig.getPluginVersion();
        // The "1.0.0" default applies only to the stored record; views from
        // createAdapterDeployment still report the config's own value.
        if (version == null) {
            version = "1.0.0";
        }
        persistedDeployment.setVersion(version);
        String developerKey = pluginConfig.getDeveloperKey();
        if (developerKey == null) {
            // The same placeholder that validateDeploymentKeys uses, so a keyless archive stores
            // exactly the value a later upgrade is compared against.
            developerKey =  "U0FNUExFfGM3NDA3ZWU5LWJkMjItNDI5MS04ZGZhLWNiOTk1MThjOGY1MAo";
        }
        persistedDeployment.setDeveloperKey(developerKey);
        persistedDeployment.setTenantID("none"); // No tenant based isolation.
    }

  /**
   * Looks up only the active record for the lowercased adapter name; null means there is no prior
   * deployment, and deployArtifact then creates one.
   */
  protected AdapterDeploymentDAOImpl loadPersistedDeployment(Artifact deploymentArtifact) throws ConnectivityServiceException {
    if (persistenceManager == null) {
      initializePersistenceManager();
    }
    AdapterPluginConfig cloudAdapterXML = (AdapterPluginConfig)deploymentArtifact.getPluginConfig();
    String adapterID = cloudAdapterXML.getAdapterName().toLowerCase();
    serviceLogger.info("Checking for previously persisted deployment for adapter '" +
                       cloudAdapterXML.getDisplayName() + "'");
    try {
      return persistenceManager.findActiveDeployment(adapterID);
    } catch (PersistenceException e) {
      ErrorDetail errorDetail =
        ErrorDetail.create(CloudAdapterErrorCode.ERR_PERSISTENCE_QUERY, e, new String[] {cloudAdapterXML.getAdapterName().toLowerCase(), e.getMessage()});
      throw new ConnectivityServiceException(errorDetail);
  }
  }

  /**
   * Builds the shared manager once; the repeated null check lets later calls return at once, which
   * is why undeployArtifact and the getters can call this every time.
   */
  private synchronized void initializePersistenceManager() throws ConnectivityServiceException {
    if (persistenceManager == null) {
      try {
        ConnectivityServiceContext serviceContext =
          ConnectivityServiceContextHolder.getContext();
        EntityManager em = null;
        // With no context, or no "entityManager" object in it, the factory builds its own manager;
        // both branches give a non-JTA manager.
        if (serviceContext != null) {
          em =
              (EntityManager)serviceContext.getContextObject("entityManager");
        }
        AdapterDeploymentPersistenceManagerFactory factory =
          new AdapterDeploymentPersistenceManagerFactory();
        persistenceManager =
            em == null ? factory.createNonJTAPersistenceManager() : factory.createNonJTAPersistenceManager(em);
      } catch (javax.persistence.PersistenceException e) {
        // The JPA failure is logged in full before it is wrapped with a fixed message.
        serviceLogger.log(Level.SEVERE, e.getMessage(), e);
        throw new ConnectivityServiceException("Unable to load persistence unit",
                                               e);
      }
    }
  }

  /**
   * Reads each file entry into memory and files it under its directory path: "META-INF/lib/x.jar"
   * becomes resource "x.jar" at path "META-INF/lib/", and a top-level "a.txt" gets path "".
   * Entries under META-INF/lib are also kept as dependencies. META-INF/cloud-adapter.xml supplies
   * the config, and if it appears more than once the last copy wins.
   */
  private Artifact parseDeployment(ZipInputStream zis) throws IOException, JAXBException {
    Artifact deploymentArtifact = new Artifact();
    ZipEntry entry;
    while ((entry = zis.getNextEntry()) != null) {

      // Ignore all directory entries in the zip file.
      if (entry.isDirectory()) {
        continue;
      }

      String entryName = entry.getName();
      String resourceName = entryName;
      String path = "";
      if (entryName.lastIndexOf("/") >= 0) {
        resourceName = entryName.substring(entryName.lastIndexOf("/") + 1);
        path = entryName.substring(0, entryName.lastIndexOf("/") + 1);
      }

      // Read once and reused for the resource, the config and the dependency, since the zip stream
      // cannot be rewound.
      byte[] content = readEntryContent(zis);
      Resource res = createResource(resourceName, content);
      deploymentArtifact.addResource(path, res);

      // Exact match only; a cloud-adapter.xml in any other folder is just a resource.
      if (entryName.equals("META-INF/cloud-adapter.xml")) {
        AdapterPluginConfig pluginConfig =
          ServiceUtils.loadConfig(new ByteArrayInputStream(content));
        deploymentArtifact.setPluginConfig(pluginConfig);

      }

      if (entryName.startsWith(DYN_LIB_FOLDER)) {
        deploymentArtifact.addDependency(new Dependency(entryName, content));
      }
    }
    // Dependencies are unpacked only after the outer loop ends, once the outer stream has been
    // fully read.
    List<Dependency> dependencies =
      deploymentArtifact.getDependencies();
    if (dependencies != null) {
      for (Dependency dep : dependencies) {
        parseDependency(dep, deploymentArtifact);
      }
    }
    return deploymentArtifact;
  }

  /**
   * Treats the dependency bytes as a nested zip and adds its file entries to the same artifact,
   * keeping paths from inside the jar: "p/q/A.class" becomes resource "A.class" at path "p/q/".
   */
  private void parseDependency(Dependency dependency,
                               Artifact deploymentArtifact) throws IOException {
    serviceLogger.log(Level.FINE,
                      "Parsing dependency " + dependency.getDependencyName());
    ByteArrayInputStream bis =
      new ByteArrayInputStream(dependency.getDependencyContent());
    ZipInputStream zis = new ZipInputStream(bis);
    ZipEntry entry;
    while ((entry = zis.getNextEntry()) != null) {
      if (entry.isDirectory()) {
        continue;
      }
      String entryName = entry.getName();
      String resourceName = entryName;
      String path = "";
      if (entryName.lastIndexOf("/") >= 0) {
        resourceName = entryName.substring(entryName.lastIndexOf("/") + 1);
        path = entryName.substring(0, entryName.lastIndexOf("/") + 1);
      }

      byte[] content = readEntryContent(zis);
      Resource res = createResource(resourceName, content);
      deploymentArtifact.addResource(path, res);
    }
  }

  private Resource createResource(String resourceName,
                                  byte[] content) {
    Resource resource = new Resource();
    resource.setContent(content);
    resource.setResourceName(resourceName);
    return resource;
  }

  /**
   * Copies only the current entry, because ZipInputStream.read returns -1 at the end of each entry
   * and getNextEntry then moves on. An empty entry yields an empty array.
   */
  private byte[] readEntryContent(ZipInputStream zis) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
    byte[] buffer = new byte[2048];
    int len = 0;
    while ((len = zis.read(buffer)) > 0) {
      bos.write(buffer, 0, len);
    }
    return bos.toByteArray();
  }

  /**
   * Reads the digest as a non-negative number and prints it in lowercase hex, zero-padded to at
   * least 32 digits.
   */
  private String calculateHash(byte[] contentBytes) throws NoSuchAlgorithmException, IOException {
    MessageDigest md = MessageDigest.getInstance(SIGNATURE_ALGORITHM);
    byte[] digest = md.digest(contentBytes);
    BigInteger bigInt = new BigInteger(1, digest);
    return String.format("%032x", bigInt);
  }

  /**
   * A null version targets the active record; otherwise that exact version is looked up, and null
   * is returned when nothing matches. Lazy start happens first, since this can be the first
   * storage call.
   */
  public AdapterDeployment undeployArtifact(String deploymentID,
                                            String version) throws ConnectivityServiceException {
    initializePersistenceManager();
    try {
      AdapterDeployment deployment = null;
      AdapterDeploymentDAOImpl dao = null;
      if (version == null) {
        dao = persistenceManager.findActiveDeployment(deploymentID);
      } else {
        dao = persistenceManager.findAdapterByVersion(deploymentID, version);
      }
      if (dao != null) {
      // The view is built from the stored bytes before the delete, so the returned value describes
      // what was removed.
      deployment = createAdapterDeployment(dao);
        persistenceManager.deleteAdapterDeployment(dao);
      }
      return deployment;
    } catch (PersistenceException e) {
      // Every storage failure here, whether in the lookup or the delete, gets this one message
      // with the cause attached.
      throw new ConnectivityServiceException("Unable to delete version " +
                                             version + " of adapter " +
                                             deploymentID + ". The version of this adapter may not have been found in the database");
    }
  }

  /**
   * Returns one view per stored record, each rebuilt by re-parsing its archive; one unreadable
   * archive fails the whole call.
   */
  public List<AdapterDeployment> getAllDeployments() throws ConnectivityServiceException {
    initializePersistenceManager();
    try {
      List<AdapterDeployment> allDeployments =
        new ArrayList<AdapterDeployment>();
      List<AdapterDeploymentDAOImpl> persistedDeployments =
        persistenceManager.getAdapterDeployments();
      for (AdapterDeploymentDAOImpl dao : persistedDeployments) {
        AdapterDeployment deployment = createAdapterDeployment(dao);
        allDeployments.add(deployment);
      }
      return allDeployments;
    } catch (PersistenceException e) {
      ErrorDetail errorDetail =
          ErrorDetail.create(CloudAdapterErrorCode.ERR_PERSISTENCE_QUERY, e, new String[] {"all adapters", e.getMessage()});
      throw new ConnectivityServiceException(errorDetail);
    }
  }

  /**
   * Re-parses the stored zip so the config and resources come from the archive itself, while
   * signature, deployer and time come from the record.
   */
  private AdapterDeployment createAdapterDeployment(AdapterDeploymentDAOImpl dao) throws ConnectivityServiceException {
    ZipInputStream zis =
      new ZipInputStream(new ByteArrayInputStream(dao.getArtifactData()));
    try {
      Artifact artifact = parseDeployment(zis);
      return createAdapterDeployment(artifact, dao.getSignature(),
                                     dao.getDeployedBy(),
                                     dao.getLastModified());
    } catch (IOException e) {
      throw new ConnectivityServiceException("Error parsing zip stream for deployment " +
                                             dao.getArtifactID(), e);
    } catch (JAXBException e) {
      throw new ConnectivityServiceException("Error parsing zip stream for deployment " +
                                             dao.getArtifactID(), e);
    }

  }

  /**
   * Returns one view per record that findDeploymentsByArtifactID yields, in that order.
   */
  public List<AdapterDeployment> getDeployedArtifacts(String deploymentID) throws ConnectivityServiceException {
    initializePersistenceManager();
    try {
      List<AdapterDeployment> allDeployments =
        new ArrayList<AdapterDeployment>();
      List<AdapterDeploymentDAOImpl> persistedDeployments =
        persistenceManager.findDeploymentsByArtifactID(deploymentID);
      for (AdapterDeploymentDAOImpl dao : persistedDeployments) {
        AdapterDeployment deployment = createAdapterDeployment(dao);
        allDeployments.add(deployment);
      }
      return allDeployments;
    } catch (PersistenceException e) {
      ErrorDetail errorDetail =
          ErrorDetail.create(CloudAdapterErrorCode.ERR_PERSISTENCE_QUERY, e, new String[] {deploymentID, e.getMessage()});
      throw new ConnectivityServiceException(errorDetail);
    }
      }

  /**
   * Returns null when there is no active record for the ID.
   */
  public AdapterDeployment getActiveDeployment(String deploymentID) throws ConnectivityServiceException {
    initializePersistenceManager();
    try {
      AdapterDeploymentDAOImpl persistedDeployment =
        persistenceManager.findActiveDeployment(deploymentID);
      AdapterDeployment deployment = null;
      if (persistedDeployment != null) {
        deployment = createAdapterDeployment(persistedDeployment);
      }
      return deployment;
    } catch (PersistenceException e) {
      ErrorDetail errorDetail =
          ErrorDetail.create(CloudAdapterErrorCode.ERR_PERSISTENCE_QUERY, e, new String[] {deploymentID, e.getMessage()});
      throw new ConnectivityServiceException(errorDetail);
    }
      }

  /**
   * A null version selects the active record, and any other value selects that exact version; null
   * is returned when no record matches.
   */
  public AdapterDeployment getDeployedArtifact(String artifactID,
                                               String version) throws ConnectivityServiceException {
    initializePersistenceManager();
    try {
      AdapterDeploymentDAOImpl persistedDeployment = null;
      AdapterDeployment deployment = null;
      if (version != null) {
        persistedDeployment =
            persistenceManager.findAdapterByVersion(artifactID, version);
    } else {
        persistedDeployment =
            persistenceManager.findActiveDeployment(artifactID);
      }
      if (persistedDeployment != null) {
        deployment = createAdapterDeployment(persistedDeployment);
      }
      return deployment;
    } catch (PersistenceException e) {
      ErrorDetail errorDetail =
          ErrorDetail.create(CloudAdapterErrorCode.ERR_PERSISTENCE_QUERY, e, new String[] {artifactID, e.getMessage()});
      throw new ConnectivityServiceException(errorDetail);
    }
  }
}

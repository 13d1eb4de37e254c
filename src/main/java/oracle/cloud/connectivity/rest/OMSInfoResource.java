/*
 * Answers a GET with the username and password of a credential-store entry, wrapped in a bean
 * whose retrieval status is SUCCESS or FAILURE. The fixed agent key is tried first, and only on
 * internal compute does a failure there fall back to a key named by an ICS property. The
 * ICSCredentialStore instance holds the result of whichever read succeeded, and its getters are
 * read at the end. readOmsUrl separately scans association JSON files for a REST endpoint URI.
 */
package oracle.cloud.connectivity.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.ics.abstraction.api.common.ICSAbstractionException;
import com.oracle.ics.abstraction.api.flow.app.impl.ICSCredentialStore;
import com.oracle.ics.abstraction.api.util.ICSUtils;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import oracle.cloud.adapter.common.api.util.CommonUtils;

/* Provides the credentials used
 * for OMS/Agent Connectivity, read from the ICSCredentialStore.
 */
@Path("1.0.0/OMSInfo")
public class OMSInfoResource
{
   private static Logger logger;
   /* Sends OMS credentials to the caller.
    */
   @GET
	@Produces( {MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	public OMSInfoResourceBean getOMSURLAndCredentials()
	{

      // The static logger is created on the first request, so it exists before readAgentCsfData
      // logs through it.
      if(logger == null) {
         logger = Logger.getLogger("oracle.soa.adapter.cloud");
      }

      OMSInfoResourceBean omsInfo = new OMSInfoResourceBean();
      // SUCCESS is set up front and replaced only on the failure paths, each of which returns
      // early with a message.
      omsInfo.setRetrievalStatus("SUCCESS");
      String csfkey = null;
      ICSCredentialStore csfReader = null;
      try
      {
         csfReader = new ICSCredentialStore();
         // check if CSFEntry exists for Agent OSS Key
         if(!readAgentCsfData(csfReader))
         {
            /* for internal compute fall back to the
            configured OMS CSF key
            */
            if(!CommonUtils.isInternalCompute())
            {
               omsInfo.setRetrievalStatus("FAILURE");
               logger.info("Unable to get Agent Credentials for key INTEGRATIONSERVICE_AGENT_APPID. ");
               omsInfo.setMessage("Unable to get Agent Credentials for key INTEGRATIONSERVICE_AGENT_APPID. ");
               return omsInfo;
            }
            else
            {
               // The property is read with a null default; an exception from this read or from
               // readCSFData falls to the catch below and reports FAILURE.
               csfkey = ICSUtils
                        .getICSPropertyV2(
                        "oracle.ics.internal.oms.csf.key",
                        null);
               csfReader.readCSFData(csfkey);
            }
         }
      }
      catch (ICSAbstractionException e)
      {
         omsInfo.setRetrievalStatus("FAILURE");
         logger.info("Unable to get OMS Credentials : " + e.getMessage());
         omsInfo.setMessage("Unable to get OMS Credentials : " + e.getMessage());
         return omsInfo;
      }

      // Reached only after a successful read, so the reader holds the entry for either the agent
      // key or the fallback key.
      omsInfo.setUserName(csfReader.getUserName());
      omsInfo.setPassword(csfReader.getPassword());

      return omsInfo;

	}

   private String readOmsUrl() {
      // Builds <domain.home>/sdi/associations from system properties; if that path is missing, not
      // a directory or empty, only a warning is logged and null is returned.
      File associationDir = new File(System.getProperty("domain.home") + System.getProperty("file.separator") + "sdi" + System.getProperty("file.separator") +
            "associations");
      File[] fileArray = null;
      String externalOmsUrl = null;

      if(associationDir.exists() && associationDir.isDirectory()) {
         fileArray = associationDir.listFiles();
      }

      if(fileArray != null && fileArray.length!=0) {
         for(File jsonFile : fileArray) {
            // Only files whose names start with "Messaging" are parsed, and a file that fails to
            // parse is logged and skipped.
            if(jsonFile.getName().startsWith("Messaging")) {
               try {
                  ObjectMapper objectMapper = new ObjectMapper();
                  JsonNode rootNode = objectMapper.readTree(jsonFile);
                  JsonNode serviceNode = rootNode.path("associated_service").path("endpoints");
                  for(JsonNode endpointNode : serviceNode) {
                     // Each endpoint named DEFAULT_REST_ENDPOINT overwrites the previous match, so
                     // the last one across all files wins; a non-text name gives null from
                     // textValue, and the resulting exception skips the rest of that file.
                     if(endpointNode.has("name") && endpointNode.get("name").textValue().equals("DEFAULT_REST_ENDPOINT")) {
                        externalOmsUrl = endpointNode.get("uri").asText();
                     }
                  }
               }
               catch(Exception e) {
                  logger.log(Level.WARNING, "Unable to get default OMS Credentials : " + e.getMessage());
               }
            }
         }
      }
      else {
         logger.log(Level.WARNING, "OMS_EXECUTION_FAILED");
      }
      return externalOmsUrl;
   }


   /* Agent Credentials method */

   private boolean readAgentCsfData(ICSCredentialStore csfReader)
   {
      try
      {
         // A failed read is logged and returned as false instead of thrown, which lets the caller
         // choose the fallback.
         csfReader
               .readCSFData("INTEGRATIONSERVICE_AGENT_APPID");
         return true;
      }
      catch(ICSAbstractionException e)
      {
         logger.info(
               "Unable to get Agent Credentials for key INTEGRATIONSERVICE_AGENT_APPID: " + e.getMessage());
      }
      return false;
   }


}

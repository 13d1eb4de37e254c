/*
 * Deploys an adapter described by JSON. The bytes are parsed into an AdapterPluginConfig, written
 * as META-INF/cloud-adapter.xml into an in-memory zip, and stored either as an update of the
 * deployment already persisted for the artifact or as a new one. The id passed to persistence is
 * the decimal string of the adapter name's hashCode, and the user is the context's current user,
 * or Guest when there is none.
 */
package oracle.cloud.connectivity.services;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBException;

import oracle.cloud.adapter.common.deployment.AdapterArtifactDeploymentManager;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.persistence.jpa.AdapterDeploymentDAOImpl;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginConfig;

public class CCSAdapterDeploymentManager extends CloudAdapterDeploymentManager
{
    public static final String MANAGER_NAME = "CCSConnectorDeploymentManager";

    /**
     * The context argument is not kept; deployArtifact reads the thread's context from
     * ConnectivityServiceContextHolder.
     */
    public CCSAdapterDeploymentManager(ConnectivityServiceContext context)
    {
    }
    
    @Override
    public String getManagerName()
    {
        return MANAGER_NAME;
    }

    //skip validation for CCS deployment.
    @Override
    public AdapterDeployment deployArtifact(byte[] deploymentData, String deploymentName, boolean validate)
            throws ConnectivityServiceException
    {
        String userID = "Guest";
        ConnectivityServiceContext context = ConnectivityServiceContextHolder.getContext();
        if (context != null)
        {
            String currentUserID = context.getCurrentUserID();
            userID = (currentUserID != null) ? currentUserID : userID;
        }

        // The zip lives in memory; os.toByteArray() is read only after zos.close(), so the bytes
        // include the finished archive.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(os);

        try {
            try
            {
                AdapterArtifactDeploymentManager.Artifact deploymentArtifact = new AdapterArtifactDeploymentManager.Artifact();

                AdapterPluginConfig adapterPluginConfig =
                        ServiceUtils.getAdapterPluginConfigFromJson(deploymentData);

                deploymentArtifact.setPluginConfig(adapterPluginConfig);
                
                // The plugin config is set on the artifact before this lookup.
                AdapterDeploymentDAOImpl persistedDeployment = loadPersistedDeployment(deploymentArtifact);
                Date lastModified = new Date();
                
                String fileName = "META-INF/cloud-adapter.xml";
                ZipEntry entry = new ZipEntry(fileName);
                zos.putNextEntry(entry);
                
                ServiceUtils.writeConfig(adapterPluginConfig, zos);
                
                zos.closeEntry();
                zos.close();
                
                // If so update the existing deployment
               if (persistedDeployment != null)
                {
                   serviceLogger.info("Found existing deployment for " + adapterPluginConfig.getAdapterName()
                                + ". Version " + persistedDeployment.getVersion() + " of adapter "
                                + persistedDeployment.getArtifactID());
                    // Ensure all the information from the original deployment is still available.
                    validateDeploymentKeys((AdapterPluginConfig) deploymentArtifact.getPluginConfig(),
                                           persistedDeployment);

                    // The artifact id is the name's hashCode as text, e.g. an adapter named x has
                    // hashCode 120 and gets the id "120".
                    updateDeployment(persistedDeployment,
                                     deploymentArtifact,
                                     String.valueOf(adapterPluginConfig.getAdapterName().hashCode()),
                                     os.toByteArray(),
                                     userID, 
                                     adapterPluginConfig.getAdapterName(), 
                                     lastModified);
                }
                else
                {
                    serviceLogger.info("No existing deployment for " + adapterPluginConfig.getAdapterName()
                                       + " creating new deployment.");
                    persistNewDeployment(deploymentArtifact, 
                                         String.valueOf(adapterPluginConfig.getAdapterName().hashCode()),
                                         os.toByteArray(), 
                                         userID, 
                                         adapterPluginConfig.getAdapterName(), 
                                         lastModified);
                }

                return createAdapterDeployment(deploymentArtifact, String.valueOf(adapterPluginConfig.getAdapterName().hashCode()), userID, lastModified);
            }
            catch (ConnectivityServiceException e)
            {
                throw new ConnectivityServiceException(e.getErrorDetail());
            }
            catch (JAXBException e)
            {
                throw new ConnectivityServiceException(e);
            }
            finally
            {
                // A second close after the one in the try has no effect on ZipOutputStream; this
                // one covers exits by exception.
                if (zos != null)
                {
                    zos.close();
                }
            }
        } catch (IOException e) {
            // An IOException while writing or closing the zip makes the method return null instead
            // of throwing.
            return null;
        }
    }
}

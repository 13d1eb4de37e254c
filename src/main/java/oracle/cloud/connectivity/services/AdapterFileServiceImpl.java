package oracle.cloud.connectivity.services;

import java.io.File;
import java.util.Set;

import oracle.cloud.adapter.api.util.DefaultFileSystemService;
import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.Attachment;
import oracle.cloud.connectivity.persistence.PersistenceException;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;
import oracle.tip.tools.ide.adapters.cloud.api.service.AdapterPluginServiceException;

/**
 * This class extend the {@link DefaultFileSystemService} and provides support for
 * managing attachments using the file service api.  Because of this, this implementation
 * delegates to the super class instance for all standard file processing, and then
 * once the save has occurred on the local filesystem, it creates an attachment
 * object and attaches it to the current applicationInstance.
 */
public class AdapterFileServiceImpl extends DefaultFileSystemService {

    /** the instance service to update the application instance with attachment details */
    private ApplicationInstancesService instanceService;
    
    /** the current application instance that we are processing */
    private ApplicationInstance applicationInstance;

    /**
     * Standard constructor that requires a context, an instance service instance
     * and the application instance that we are processing
     * @param context the current context
     * @param instanceService the application instance service
     * @param instance the application instance currently being processed
     */
    public AdapterFileServiceImpl(AdapterPluginContext context, ApplicationInstancesService instanceService, ApplicationInstance instance) {
        // The application instance is used without null checks by the attachment paths below, so
        // it must be non-null whenever an attachment property name is given.
        super(context);
        this.instanceService = instanceService;
        this.applicationInstance = instance;
    }

    /* (non-Javadoc)
     * @see oracle.cloud.adapter.api.util.DefaultFileSystemService#readFile(java.lang.String, java.lang.String)
     */
    @Override
    public byte[] readFile(String filePath, String attachmentPropertyName) throws AdapterPluginServiceException {
        // Without a property name, or without a matching attachment that has a local path, reading
        // falls through to the plain filesystem lookup.
        if (attachmentPropertyName != null) {
            Attachment att = applicationInstance.findAttachmentForPropertyAndFile(attachmentPropertyName, filePath);
            if (att != null && att.getLocalFilePath() != null) {
                File attachmentFile = new File(att.getLocalFilePath());
                // The local file is preferred when it still exists. Otherwise the content stored
                // on the attachment is returned as bytes.
                return (attachmentFile.exists()) ? super.readFile(attachmentFile) : att.getDecodedContent().getBytes();
            }
            else {
                return super.readFile(filePath, attachmentPropertyName);
            }
        }
        else {
            return super.readFile(filePath, attachmentPropertyName);
        }
    }
    
    /* (non-Javadoc)
     * @see oracle.cloud.adapter.api.util.DefaultFileSystemService#writeFile(byte[], java.lang.String, java.lang.String)
     */
    @Override
    public void writeFile(byte[] data, String fileName, String attachmentPropertyName) throws AdapterPluginServiceException {
        // The file is written to disk before the attachment is recorded, so a later persistence
        // failure leaves the file in place.
        super.writeFile(data, fileName, attachmentPropertyName);
        
        if (attachmentPropertyName != null) {
            Attachment att = new Attachment(attachmentPropertyName, fileName, data);
            // The stored absolute path is the one readFile later uses to read this attachment back
            // from disk.
            att.setLocalFilePath(new File(outDir, calculateFileName(fileName, attachmentPropertyName)).getAbsolutePath());
            applicationInstance.addAttachment(att);
            try {
                // The instance is saved right away. Both persistence and service failures surface
                // as AdapterPluginServiceException carrying this service's id.
                instanceService.updateApplicationInstance(applicationInstance);
            } catch (PersistenceException e) {
                throw new AdapterPluginServiceException(getId(), e.getMessage(), e);
            } catch (ConnectivityServiceException e) {
                throw new AdapterPluginServiceException(getId(), e.getMessage(), e);
            }
        }
    }
    
    /**
     * Delete the file.  Without an attachment property name the file is deleted from
     * the filesystem; otherwise the attachment with the given property name and file name is
     * removed from the applicationInstance.
     * @param name the name of the file to delete
     * @param attachmentPropertyName the attachment property name
     * @return <code>true</code> if the file or attachment was deleted, otherwise <code>false</code>
     */
    @Override
    public boolean deleteFile(String name, String attachmentPropertyName) throws AdapterPluginServiceException {
        if (attachmentPropertyName == null) {
            return super.deleteFile(name, attachmentPropertyName);
        }
        else {
            //find attachment with property name and delete
            Set<Attachment> attachments = applicationInstance.getAttachments();
            if (attachments == null) return false;
            
            Attachment toDelete = null;
            for (Attachment att : attachments) {
                // The first attachment with a matching property name and file name is taken.
                if (att.getAttachmentPropertyName() != null && att.getAttachmentPropertyName().equals(attachmentPropertyName)
                    && att.getAttachmentName() != null && att.getAttachmentName().equals(name)) {
                    toDelete = att;
                    break;
                }
            }
            
            // The attachment is removed only from the returned set. The instance is not saved
            // here, and the file on disk is left untouched.
            return toDelete != null ? attachments.remove(toDelete) : false;
        }
    }

}

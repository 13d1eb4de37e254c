package oracle.cloud.connectivity.services;

import java.io.File;
import java.util.List;
import java.util.Properties;

/**
 * The ActivationService interface provides APIs to process all the activation and de-activation changes 
 * for a CloudApplicationAdapter.
 */
public interface ActivationService {
    
    /**
     * Process any additional data for the given application instance activation.
     * 
     * @param  applicationInstanceId the Id of the application instance that was just activated
     * @param  sourceFile            the source file of the activation
     * @param  targetFile            the target file of the activation
     * 
     * @throws {@link ConnectivityServiceException}
     */
    @Deprecated
    void processActivation(String applicationInstanceId, File sourceFile, File targetFile) throws ConnectivityServiceException;

    /**
     * Process any additional data for the given application instance activation.
     * 
     * @param  applicationInstanceId the Id of the application instance that was just activated
     * @param  sourceFile            the source file of the activation
     * @param  targetFile            the target file of the activation
     * @param  arguments             additional activation arguments
     * 
     * @throws {@link ConnectivityServiceException}
     */
    void processActivation(String applicationInstanceId, File sourceFile, File targetFile, List<String> arguments) throws ConnectivityServiceException;
    
    /**
     * optional operation for each adapter to process and any post data. 
     * 
     * @param  adapterId  the Id of the adapter
     * @param  properties the properties for the post activation
     * @return a value indicating the results of the post activation
     * 
     * @throws {@link ConnectivityServiceException}
     */
    EventRegUnregStatusType processPostActivation(String adapterId, Properties properties) throws ConnectivityServiceException;

    /**
     * optional operation for each adapter to process and any post data. 
     * 
     * @param  adapterId  the Id of the adapter
     * @param  properties the properties for the post de-activation
     * @return a value indicating the results of the post de-activation
     * 
     * @throws {@link ConnectivityServiceException}
     */
    EventRegUnregStatusType processPostDeActivation(String adapterId, Properties properties) throws ConnectivityServiceException;
}

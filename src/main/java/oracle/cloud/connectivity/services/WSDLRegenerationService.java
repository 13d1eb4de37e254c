package oracle.cloud.connectivity.services;

import java.io.File;
import java.net.URL;

import oracle.cloud.connectivity.ApplicationInstance;
import oracle.tip.tools.adapters.cloud.api.CloudAdapterArtifacts;
import oracle.tip.tools.ide.adapters.cloud.api.generation.ResourceCreationStrategy;

/**
 * Service interface to offer WSDL regeneration
 */
public interface WSDLRegenerationService {

    /**
     * Re-generate the wsdl for the application instance
     *
     * @param instance application instance for which WSDL was generated
     * @throws oracle.cloud.connectivity.services.ConnectivityServiceException
     */
    @Deprecated
    public void regenerateWSDL(ApplicationInstance instance, File wsdlFile, File xsdFile) throws ConnectivityServiceException;

    /**
     * Re-generate the wsdl for the application instance
     *
     * @param instance application instance for which WSDL was generated
     * @param resourceFolder resource folder to copy
     * @throws oracle.cloud.connectivity.services.ConnectivityServiceException
     */
    @Deprecated
    public void regenerateWSDL(ApplicationInstance instance, File wsdlFile, File xsdFile, File resourceFolder) throws ConnectivityServiceException;


    /**
     * Regenerate the WSDL using the metadata artifacts
     *
     * @param instance application instance for which WSDL was generated
     * @param artifacts interface artifacts
     */
    public void regenerateWSDLWithArtifacts(ApplicationInstance instance,
                                            CloudAdapterArtifacts artifacts) throws ConnectivityServiceException;

    /**
     * Re-generate the wsdl for the application instance
     *
     * @param instance application instance for which WSDL was generated
     * @param artifacts {@link CloudAdapterArtifacts}
     * @throws oracle.cloud.connectivity.services.ConnectivityServiceException
     */
    @Deprecated
    public void regenerateWSDL(ApplicationInstance instance, CloudAdapterArtifacts artifacts) throws ConnectivityServiceException;

    /**
     * Re-generate the wsdl for the application instance
     *
     * @param instance   application instance for which WSDL was generated
     * @param artifacts {@link CloudAdapterArtifacts}
     * @param forceRegenerateWSDL Flag to force regenerate WSDL
     * @throws oracle.cloud.connectivity.services.ConnectivityServiceException
     */
    public void regenerateWSDL(ApplicationInstance instance, CloudAdapterArtifacts artifacts, boolean forceRegenerateWSDL) throws ConnectivityServiceException;

    /**
     * Re-generate the wsdl for the application instance
     *
     * @param instance application instance for which WSDL was generated
     * @param serviceName    name of the service
     * @param wsdlUrl   WSDL source
     * @param xsdUrl   XSD source
     * @param  wsdlStrategy {@link ResourceCreationStrategy}
     * @param  xsdStrategy {@link ResourceCreationStrategy}
     */
    @Deprecated
    public void regenerateWSDL(ApplicationInstance instance, String serviceName, URL wsdlUrl, URL xsdUrl, ResourceCreationStrategy wsdlStrategy, ResourceCreationStrategy xsdStrategy) throws ConnectivityServiceException;

    /**
     * Check if the service supports regeneration of WSDL
     *
     * @return <code>true</code> if regeneration is supported
     * <code>false</code> otherwise
     * @throws oracle.cloud.connectivity.services.ConnectivityServiceException
     */
    public boolean supportsRegeneration(ApplicationInstance instance) throws ConnectivityServiceException;

}

/*
 * Shared string constants for version labels, REST path segments and configuration property names;
 * interface fields are implicitly public, static and final.
 */
package oracle.cloud.connectivity.services;

public interface ServiceConstants {
    String CURRENT_VERSION = "1.0.0";
    String VERSION_V1 = "v1";
    String APPLICATION_TYPES_PATH = "applicationTypes";
    String CONVERT_NLS_TOKEN = "CONVERT_NLS_TOKEN";
    String CCAPI_VERSION="v1";
    /**
     * Evaluates to "ccapi/connectivity/v1".
     */
    String CCAPI_CONNECTIVITY_URI = "ccapi/connectivity" + "/" + CCAPI_VERSION;
    final String FORCE_REGISTRATION = "adapter.forceRegistration";
    String FFS_ENABLED_ADAPTER = "sdk.plugin.ffs.enabled";
    String FEATURE_FFS_ENABLED_ADAPTER_PREFIX = "oic.cloudadapter.adapters.";
}

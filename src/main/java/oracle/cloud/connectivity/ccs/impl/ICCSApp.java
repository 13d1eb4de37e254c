/*
 * Contract for a CCS application type that can test its connection.
 */
package oracle.cloud.connectivity.ccs.impl;

import oracle.cloud.connectivity.services.ConnectivityServiceException;
import oracle.tip.tools.ide.adapters.cloud.api.connection.PingStatus;

public interface ICCSApp {
	
	PingStatus test() throws ConnectivityServiceException;

}

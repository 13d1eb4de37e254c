/*
 * A GET endpoint at 1.0.0/AgentInfo that returns the connectivity agent version. It reads the
 * first line of agenthome/version inside the installer zip whose URL is in the
 * ConnectivityAgentInstallerURL system property, and falls back to "1.0.0" whenever that cannot be
 * done.
 */
package oracle.cloud.connectivity.rest;

import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("1.0.0/AgentInfo")
public class AgentInfoResource {

	private static final String CA_INSTALLER_URL = "ConnectivityAgentInstallerURL";
	private static final String AGENT_VERSION = "1.0.0";
	private static Logger logger = Logger.getLogger("oracle.soa.adapter.cloud");

	@GET
	@Produces("application/json")
	public String getAgentVersion() {

		String version = AGENT_VERSION;

		try {
			String zipFileLoc = System.getProperties().getProperty(CA_INSTALLER_URL);
			logger.log(Level.INFO, "{0} = {1} ", new Object[] { CA_INSTALLER_URL, zipFileLoc });
			if (zipFileLoc != null && (!zipFileLoc.isEmpty())) {
				URL url = new URL(zipFileLoc);
				// Only the path part of the URL is used, so the property must name a local file,
				// for example a file: URL.
				java.nio.file.Path zipFile = Paths.get(url.getPath());
				// Opens the zip as a FileSystem; try-with-resources closes both the Scanner and
				// the FileSystem.
				try (FileSystem fileSystem = FileSystems.newFileSystem(zipFile, (ClassLoader) null);
						Scanner sc = new Scanner(fileSystem.getPath("agenthome/version"))) {
					// An empty version file throws NoSuchElementException, which is caught below
					// and leaves the default.
					version = sc.nextLine();
				}
			}
		} catch (Exception e) {
			// Any failure is logged at SEVERE and the default version is still returned, so
			// callers always get a value.
			logger.log(Level.SEVERE,
					"Unable to lookup Connectivity Agent version due to {0}. Default version will be returned instead.",
					e.getMessage());
		}
		return version;
	}

}

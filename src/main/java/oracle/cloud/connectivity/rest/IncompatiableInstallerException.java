/*
 * Builds an HTTP 426 Upgrade Required response, either empty or with the given message as a
 * plain-text body.
 */
package oracle.cloud.connectivity.rest;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class IncompatiableInstallerException extends WebApplicationException {
	public IncompatiableInstallerException() {
		super(Response.status(426).build());
	}

	public IncompatiableInstallerException(String message) {
		super(Response.status(426).entity(message).type("text/plain")
				.build());
	}
}

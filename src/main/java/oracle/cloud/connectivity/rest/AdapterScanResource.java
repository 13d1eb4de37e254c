/*
 * Serves a scan log from the JVM temp directory as a plain-text download under
 * v1/scanlogs/{logFileName}. The requested name gets ".txt" appended and is resolved in
 * java.io.tmpdir. A missing or non-regular file yields a not-found error, and any other exception
 * yields a server error.
 */
package oracle.cloud.connectivity.rest;

import java.io.File;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;

@Path("v1/scanlogs")
public class AdapterScanResource extends AbstractRESTResource {
    
    public AdapterScanResource() {
    }
   

    @GET
    @Path("{logFileName}")
    @Produces("text/plain")
    public Response getFile(@PathParam("logFileName") String logFileName) {
        
        String tmpDir = System.getProperty("java.io.tmpdir");
        
        try {
            // only the last name element is used so the file stays inside the temp directory
            File file = new File(tmpDir + "/" + new File(logFileName).getName() + ".txt");
            if (!file.isFile()) {
                return createNotFoundError(new ErrorDetail("Adapter Scanning Log File Not Found", (Throwable) null));
            }
            Response.ResponseBuilder response = Response.ok(file);
            // The download is always named Adapter_Scan.log, whatever the file is called on disk.
            response.header("Content-Disposition", "attachment; filename=\"Adapter_Scan.log\"");
            return response.build();
        } catch (Exception e) {
            ErrorDetail errorDetail = new ErrorDetail("Adapter Scanning Log File Not Found", e);
            return createServerError(errorDetail);
        }

    }
}

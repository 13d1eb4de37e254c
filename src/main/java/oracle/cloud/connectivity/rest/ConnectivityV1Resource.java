/*
 * Serves the v1 API entry point. One GET returns a version description that links to the metadata
 * catalog, and another returns that catalog as a JSON document bundled on the classpath.
 * createLink, inherited from AbstractRESTResource, receives the injected UriInfo and the relative
 * catalog path.
 */
package oracle.cloud.connectivity.rest;

import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import oracle.cloud.connectivity.services.ServiceUtils;

@Path("v1")
public class ConnectivityV1Resource extends AbstractRESTResource
{
    @Context
    private UriInfo uri;
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getVersion1Metadata()
    {
        ConnectivityVersionResourceBean resource = new 
                ConnectivityVersionResourceBean(ConnectivityVersionResourceBean.V1);
        
        // The same canonical link is attached both to the catalog holder and to the version
        // resource itself.
        Link link = createLink("canonical", 
                uri, "/metadata-catalog");
        
        // An empty anonymous subclass serves only to carry the link in the catalog field.
        AbstractResourceBean resBean = new AbstractResourceBean() {};
        resBean.addLink(link);
        resource.setCatalog(resBean);
        resource.addLink(link);
        
        return Response.ok().entity(resource).build();
    }
    
    @GET
    @Path("metadata-catalog")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMetadata()
    {
        Response response = null;
        
        // A missing resource gives 404, and a read failure gives 500 with the exception as entity;
        // an error while closing the stream is swallowed, and the response chosen before it is
        // kept.
        try(InputStream is = getClass().getResourceAsStream("/META-INF/connectivity-swagger.json"))
        {
            if(is != null)
            {
                try
                {
                    byte[] b = ServiceUtils.readAllBytes(is);
                    // Bytes are decoded with the platform default charset.
                    response = Response.ok().entity(new String(b)).build();
                }
                catch(IOException e)
                {
                    response = Response.status(Status.INTERNAL_SERVER_ERROR).entity(e).build();
                }
            }
            else
            {
                response = Response.status(Status.NOT_FOUND).build();
            }
        }
        catch(IOException e)
        {
            // failure to close the stream is ignored
        }

        return response;
    }
}

/*
 * A GET endpoint at 1.0.0/compute that returns "InternalCompute" or "ExternalCompute", chosen by
 * calling CommonUtils.isInternalCompute through reflection.
 */
package oracle.cloud.connectivity.rest;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

@Path("1.0.0/compute")
public class AgentICSComputeInfo {

      
     @Context
     UriInfo uriInfo;

      
     private static final Logger LOGGER = Logger.getLogger(AgentICSComputeInfo.class.getName());

     @GET
     public String getICSCompute(){
    	 String compute = "InternalCompute";
    	 // Defaults to true, so any reflection failure yields "InternalCompute". Failures include
    	 // a missing class or method, an invocation error, and a null or non-Boolean result
    	 // (NullPointerException or ClassCastException).
    	 boolean internal = true;
    	 try {

   	      	Class commonUtils = Class.forName("oracle.cloud.adapter.common.api.util.CommonUtils");	       
   	      	Method isInternalCompute = commonUtils.getDeclaredMethod("isInternalCompute");
	        // Invoked with a null target, so this works only if isInternalCompute is static and
	        // takes no arguments.
	        Object comp = isInternalCompute.invoke(null);	                      
   	      	internal = (Boolean) comp;     
   		    
   		} catch (NoSuchMethodException e) {
   			LOGGER.log(Level.SEVERE, "not able to find out compute, due to : {0}", e.getMessage());
   		} catch (Exception ex) {
   			LOGGER.log(Level.SEVERE, "not able to find out compute due to : {0}", ex.getMessage());
   		}
    	 
    	 
    	 if(!internal) {
    		 compute = "ExternalCompute";
    	 }
    	 return compute;
     }
    
}

/*
 * Describes one API version for JSON or XML output, with its lifecycle state, a latest flag and a
 * catalog object; null fields are left out of JSON.
 */
package oracle.cloud.connectivity.rest;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConnectivityVersionResourceBean extends AbstractResourceBean {
	public static String V1 = "v1";
	
	private String lifeCycle;
	/**
	 * Every instance starts as the latest version unless setLatest changes it.
	 */
	private boolean isLatest = true;
	private Object catalog;
	
	public ConnectivityVersionResourceBean() {}
	
	/**
	 * Only "v1" sets lifeCycle to "active"; any other version leaves it null, so JSON omits it,
	 * and a null version throws NullPointerException.
	 */
	public ConnectivityVersionResourceBean(String version)
	{
	    if(version.equals(V1))
	    {
	        lifeCycle = "active";
	    }
	}
	
	public String getLifeCycle() {
		return lifeCycle;
	}
	public void setLifeCycle(String lifeCycle) {
		this.lifeCycle = lifeCycle;
	}
	public boolean isLatest() {
		return isLatest;
	}
	public void setLatest(boolean isLatest) {
		this.isLatest = isLatest;
	}

    public void setCatalog(Object catalog)
    {
        this.catalog = catalog;
    }

    public Object getCatalog()
    {
        return catalog;
    }
}

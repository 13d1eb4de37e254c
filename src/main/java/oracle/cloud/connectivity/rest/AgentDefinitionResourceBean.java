/*
 * A JAXB-mapped bean with root element "agentDefinition" that extends AgentDefinition with
 * request-outcome fields. AgentDefinitionResource uses it both as a request body and as a
 * response. Field access means the private fields below are bound directly, not through the
 * getters.
 */
package oracle.cloud.connectivity.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import oracle.cloud.connectivity.AgentDefinition;
import oracle.cloud.connectivity.AgentInstance;

@XmlRootElement(name = "agentDefinition")
@XmlAccessorType(XmlAccessType.FIELD)
public class AgentDefinitionResourceBean extends AgentDefinition {

	/**
	 * Outcome text for the client: a fixed status sentence or the text of the exception that
	 * occurred.
	 */
	@XmlElement(required = false)
	private String message;
	/**
	 * A primitive int, so the count is 0 when it is never set.
	 */
	@XmlElement(required = false)
	private int agentInstanceCount;
	/**
	 * AgentDefinitionResource sets this to "SUCCESS" or "FAILURE".
	 */
	@XmlElement(required = false)
	private String retrieveStatus;
	/**
	 * Wrapped in a "links" element and starts as an empty list, so getLink returns null only after
	 * setLink(null).
	 */
	@XmlElementWrapper(name = "links")
    private List<Link> link = new ArrayList<Link>();
	/**
	 * Left null when the definition has no instances; the count field still holds 0.
	 */
	@XmlElement(required = false)
	private List<AgentInstance> agentInstances;
	
	public List<Link> getLink() {
        return link;
    }

    public void setLink(List<Link> link) {
        this.link = link;
    }
    
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
    
    public int getAgentInstanceCount() {
        return agentInstanceCount;
    }

	public void setAgentInstanceCount(int agentInstanceCount) {
		this.agentInstanceCount = agentInstanceCount;
	}

	public String getRetrieveStatus() {
		return retrieveStatus;
	}

	public void setRetrieveStatus(String retrieveStatus) {
		this.retrieveStatus = retrieveStatus;
	}
	
	public List<AgentInstance> getAgentInstances() {
		return agentInstances;
	}
	public void setAgentInstances(List<AgentInstance> agentInstances) {
		this.agentInstances = agentInstances;
	}
}

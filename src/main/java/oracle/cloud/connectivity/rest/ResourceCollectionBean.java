/*
 * Generic list wrapper, written in XML as a "collection" root element with its entries nested
 * under an "items" wrapper; in JSON a null list is omitted.
 */
package oracle.cloud.connectivity.rest;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "collection")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ResourceCollectionBean<T> extends AbstractResourceBean {
	
	@XmlElementWrapper(name = "items")
	private List<T> items;
	
	public void setItems(List<T> itemList) {
		this.items = itemList;
	}
	
	public List<T> getItems() {
		return items;
	}
}

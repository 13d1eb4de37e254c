/*
 * Describes the input a template asks of the user as a list of property definitions. Each
 * definition gives a property's name, display name, group, type, length and descriptions, plus the
 * persistent and required flags. The outer type only holds the list. Each entry is the nested
 * PropertyDefinitions class, whose fields are bound in the order its propOrder lists.
 */
package oracle.cloud.security.oauth.client.template.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userInputType", propOrder = {
    "propertyDefinitions"
})
public class UserInputType {

    @XmlElement(required = true)
    protected List<PropertyDefinitions> propertyDefinitions;

    // Creates the list on first use and returns the field itself, so the result is never null and
    // callers add definitions by changing the returned list.
    public List<PropertyDefinitions> getPropertyDefinitions() {
        if (propertyDefinitions == null) {
            propertyDefinitions = new ArrayList<>();
        }
        return this.propertyDefinitions;
    }

    // The empty type name makes this an anonymous type local to its element rather than a named
    // schema type.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "name",
        "displayName",
        "persistent",
        "propertyGroup",
        "required",
        "type",
        "length",
        "description",
        "shortDescription"
    })
    public static class PropertyDefinitions {

        @XmlElement(required = true)
        protected String name;
        @XmlElement(required = true)
        protected String displayName;
        // The primitive fields persistent, required and length are not marked required, so when
        // their elements are absent they keep the defaults false, false and 0.
        protected boolean persistent;
        @XmlElement(required = true)
        protected String propertyGroup;
        // This required field is a flag stored for the user property. It is separate from the
        // required attribute of the XmlElement annotations.
        protected boolean required;
        @XmlElement(required = true)
        protected String type;
        protected int length;
        @XmlElement(required = true)
        protected String description;
        @XmlElement(required = true)
        protected String shortDescription;

        public String getName() {
            return name;
        }

        public void setName(String value) {
            this.name = value;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String value) {
            this.displayName = value;
        }

        public boolean isPersistent() {
            return persistent;
        }

        public void setPersistent(boolean value) {
            this.persistent = value;
        }

        public String getPropertyGroup() {
            return propertyGroup;
        }

        public void setPropertyGroup(String value) {
            this.propertyGroup = value;
        }

        public boolean isRequired() {
            return required;
        }

        public void setRequired(boolean value) {
            this.required = value;
        }

        public String getType() {
            return type;
        }

        public void setType(String value) {
            this.type = value;
        }

        public int getLength() {
            return length;
        }

        public void setLength(int length) {
            this.length = length;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String value) {
            this.description = value;
        }

        public String getShortDescription() {
            return shortDescription;
        }

        public void setShortDescription(String value) {
            this.shortDescription = value;
        }
    }
}

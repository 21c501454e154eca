package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for removeDocumentFromDatabaseResponse complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="removeDocumentFromDatabaseResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="remoteDocumentRemovalResult" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "removeDocumentFromDatabaseResponse", propOrder = {
    "_return"
})
public class RemoveDocumentFromDatabaseResponse {

    // The XML element is named return, a Java keyword, so the field carries a leading underscore
    // and the name is mapped back here.
    @XmlElement(name = "return")
    protected RemoteDocumentRemovalResult _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link RemoteDocumentRemovalResult }
     *     
     */
    public RemoteDocumentRemovalResult getReturn() {
        // May be null, since the schema marks the return element optional.
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link RemoteDocumentRemovalResult }
     *     
     */
    public void setReturn(RemoteDocumentRemovalResult value) {
        this._return = value;
    }

}

package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for deleteChildFolderFromDatabaseResponse complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="deleteChildFolderFromDatabaseResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="{http://service.webservice.serverDatabase.plugins.nordedex.com/}remoteDocumentRemovalResult" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "deleteChildFolderFromDatabaseResponse", propOrder = {
    "_return"
})
public class DeleteChildFolderFromDatabaseResponse {

    // The underscore name avoids the return keyword, while the XmlElement annotation keeps the
    // element name return on the wire.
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
        // This may be null when the reply carries no return element.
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

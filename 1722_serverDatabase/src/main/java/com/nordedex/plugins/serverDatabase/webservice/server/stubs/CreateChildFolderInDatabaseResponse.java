package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for createChildFolderInDatabaseResponse complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="createChildFolderInDatabaseResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="{http://service.webservice.serverDatabase.plugins.nordedex.com/}remoteFolderInformation" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "createChildFolderInDatabaseResponse", propOrder = {
    "_return"
})
public class CreateChildFolderInDatabaseResponse {

    // The field is named _return because return is a Java keyword. The XmlElement annotation keeps
    // the wire element named return, so it matches the schema.
    @XmlElement(name = "return")
    protected RemoteFolderInformation _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link RemoteFolderInformation }
     *     
     */
    public RemoteFolderInformation getReturn() {
        // This returns null when the response held no return element, since the element has
        // minOccurs of 0.
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link RemoteFolderInformation }
     *     
     */
    public void setReturn(RemoteFolderInformation value) {
        this._return = value;
    }

}

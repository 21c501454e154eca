package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getHiddenFolderInformationFromDatabaseResponse complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="getHiddenFolderInformationFromDatabaseResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="remoteFolderInformation" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * <p/>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getHiddenFolderInformationFromDatabaseResponse", propOrder = {
    "_return"
})
public class GetHiddenFolderInformationFromDatabaseResponse {

    // Maps the keyword element "return" onto _return; with minOccurs 0 the element may be absent,
    // leaving this null.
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
        // Null is accepted and leaves the element out of the response.
        this._return = value;
    }

}

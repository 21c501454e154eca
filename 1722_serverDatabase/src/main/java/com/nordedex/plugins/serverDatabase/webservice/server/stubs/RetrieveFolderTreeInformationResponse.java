package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for retrieveFolderTreeInformationResponse complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="retrieveFolderTreeInformationResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="remoteFolderTree" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "retrieveFolderTreeInformationResponse", propOrder = {
    "_return"
})
public class RetrieveFolderTreeInformationResponse {

    // The element is named return, a Java keyword, so the field is prefixed and mapped back to the
    // wire name here.
    @XmlElement(name = "return")
    protected RemoteFolderTree _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link RemoteFolderTree }
     *     
     */
    public RemoteFolderTree getReturn() {
        // May be null, since the schema marks the return element optional.
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link RemoteFolderTree }
     *     
     */
    public void setReturn(RemoteFolderTree value) {
        this._return = value;
    }

}

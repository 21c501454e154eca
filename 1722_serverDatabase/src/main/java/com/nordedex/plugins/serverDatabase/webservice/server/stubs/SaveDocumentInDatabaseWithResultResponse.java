package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for saveDocumentInDatabaseWithResultResponse complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="saveDocumentInDatabaseWithResultResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="remoteSaveDocumentResult" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "saveDocumentInDatabaseWithResultResponse", propOrder = {
    "_return"
})
public class SaveDocumentInDatabaseWithResultResponse {

    // The element is named return, a Java keyword, so the field is prefixed and the wire name is
    // set here.
    @XmlElement(name = "return")
    protected RemoteSaveDocumentResult _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link RemoteSaveDocumentResult }
     *     
     */
    public RemoteSaveDocumentResult getReturn() {
        // May be null, since the schema marks the return element optional.
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link RemoteSaveDocumentResult }
     *     
     */
    public void setReturn(RemoteSaveDocumentResult value) {
        this._return = value;
    }

}

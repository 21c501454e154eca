package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getPluginElementStreamForDocumentIdResponse complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="getPluginElementStreamForDocumentIdResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="remoteStreamHandler" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * <p/>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPluginElementStreamForDocumentIdResponse", propOrder = {
    "_return"
})
public class GetPluginElementStreamForDocumentIdResponse {

    // Maps the keyword element "return" onto _return; the value may be null when the server leaves
    // it out.
    @XmlElement(name = "return")
    protected RemoteStreamHandler _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link RemoteStreamHandler }
     *     
     */
    public RemoteStreamHandler getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link RemoteStreamHandler }
     *     
     */
    public void setReturn(RemoteStreamHandler value) {
        // Null is accepted; the optional element is then left out.
        this._return = value;
    }

}

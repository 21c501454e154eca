package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getBatchAdditionalXmlWithTimestampResponse complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="getBatchAdditionalXmlWithTimestampResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="{http://service.webservice.serverDatabase.plugins.nordedex.com/}remoteAdditionalXml" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getBatchAdditionalXmlWithTimestampResponse", propOrder = {
    "_return"
})
public class GetBatchAdditionalXmlWithTimestampResponse {

    // The underscore field name avoids the return keyword, and XmlElement restores the element
    // name return.
    @XmlElement(name = "return")
    protected RemoteAdditionalXml _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link RemoteAdditionalXml }
     *     
     */
    public RemoteAdditionalXml getReturn() {
        // This returns null if the reply had no return element.
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link RemoteAdditionalXml }
     *     
     */
    public void setReturn(RemoteAdditionalXml value) {
        this._return = value;
    }

}

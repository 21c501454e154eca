package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getPluginElementStreamForUrnResponse complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="getPluginElementStreamForUrnResponse">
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
@XmlType(name = "getPluginElementStreamForUrnResponse", propOrder = {
    "_return"
})
public class GetPluginElementStreamForUrnResponse {

    // The element name "return" is a Java keyword, so the field is _return and this annotation
    // restores the XML name.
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
        // Null is accepted; with minOccurs 0, the element is then left out.
        this._return = value;
    }

}

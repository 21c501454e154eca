package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getFileDataInputStreamResponse complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="getFileDataInputStreamResponse">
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
@XmlType(name = "getFileDataInputStreamResponse", propOrder = {
    "_return"
})
public class GetFileDataInputStreamResponse {

    // The Java field can't be called "return" because that is a keyword, so this annotation maps
    // it back to the element name "return".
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
        // Null is allowed; because the element has minOccurs 0, a null handler leaves it out of
        // the response.
        this._return = value;
    }

}

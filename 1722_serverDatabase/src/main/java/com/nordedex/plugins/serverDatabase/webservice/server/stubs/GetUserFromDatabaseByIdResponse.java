package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getUserFromDatabaseByIdResponse complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="getUserFromDatabaseByIdResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="remoteUser" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * <p/>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getUserFromDatabaseByIdResponse", propOrder = {
    "_return"
})
public class GetUserFromDatabaseByIdResponse {

    // The element name is "return", a Java keyword, so the field is _return; it may be null when
    // the element is absent.
    @XmlElement(name = "return")
    protected RemoteUser _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link RemoteUser }
     *     
     */
    public RemoteUser getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link RemoteUser }
     *     
     */
    public void setReturn(RemoteUser value) {
        // Null is accepted and leaves the element out.
        this._return = value;
    }

}

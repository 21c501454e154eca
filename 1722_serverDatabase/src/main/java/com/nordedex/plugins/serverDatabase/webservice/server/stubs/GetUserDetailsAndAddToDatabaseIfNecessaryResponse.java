package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getUserDetailsAndAddToDatabaseIfNecessaryResponse complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="getUserDetailsAndAddToDatabaseIfNecessaryResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="remoteUserDetails" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * <p/>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getUserDetailsAndAddToDatabaseIfNecessaryResponse", propOrder = {
    "_return"
})
public class GetUserDetailsAndAddToDatabaseIfNecessaryResponse {

    // Maps the keyword element "return" onto _return; it is null when the response has no details.
    @XmlElement(name = "return")
    protected RemoteUserDetails _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link RemoteUserDetails }
     *     
     */
    public RemoteUserDetails getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link RemoteUserDetails }
     *     
     */
    public void setReturn(RemoteUserDetails value) {
        // Null is accepted; with minOccurs 0, the element is then left out.
        this._return = value;
    }

}

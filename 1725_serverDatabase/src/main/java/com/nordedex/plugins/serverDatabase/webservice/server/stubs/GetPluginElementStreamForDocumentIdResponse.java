package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB response wrapper holding the stream handler for a document id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPluginElementStreamForDocumentIdResponse", propOrder = {
    "_return"
})
public class GetPluginElementStreamForDocumentIdResponse {

    // Maps to the element named return; the field is null if the element is absent.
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
        this._return = value;
    }

}

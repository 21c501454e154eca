package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access with a single ordered element named return.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "saveDocumentInDatabaseWithResultResponse", propOrder = {
    "_return"
})
public class SaveDocumentInDatabaseWithResultResponse {

    // The field is named _return because return is a Java keyword; the XmlElement name keeps the
    // wire element as return.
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

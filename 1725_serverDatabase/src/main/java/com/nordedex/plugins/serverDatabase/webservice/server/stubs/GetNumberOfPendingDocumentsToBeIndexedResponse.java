/*
 * JAXB response wrapper holding the single int result of getNumberOfPendingDocumentsToBeIndexed.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getNumberOfPendingDocumentsToBeIndexedResponse", propOrder = {
    "_return"
})
public class GetNumberOfPendingDocumentsToBeIndexedResponse {

    // Named _return because return is a Java keyword; the annotation maps it back to the XML
    // element "return". As a primitive it reads 0 when unset.
    @XmlElement(name = "return")
    protected int _return;

    /**
     * Gets the value of the return property.
     * 
     */
    public int getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     */
    public void setReturn(int value) {
        this._return = value;
    }

}

/*
 * JAXB bean for the result of a document save: a time value and the URN strings of removed
 * documents, written as elements in that order.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "remoteSaveDocumentResult", propOrder = {
        "time",
        "urnStringsOfRemovedDocuments"
})
public class RemoteSaveDocumentResult {

    // Primitive, so an unset time reads as 0 rather than null.
    protected long time;
    @XmlElement(nillable = true)
    protected List<String> urnStringsOfRemovedDocuments;

    /**
     * Gets the value of the time property.
     */
    public long getTime() {
        return time;
    }

    /**
     * Sets the value of the time property.
     */
    public void setTime(long value) {
        this.time = value;
    }

    /**
     * Gets the value of the urnStringsOfRemovedDocuments property.
     */
    public List<String> getUrnStringsOfRemovedDocuments() {
        // Created lazily and returned live, with no setter, so callers fill the list by adding to
        // what this returns; a fresh bean yields an empty list, never null.
        if (urnStringsOfRemovedDocuments == null) {
            urnStringsOfRemovedDocuments = new ArrayList<String>();
        }
        return this.urnStringsOfRemovedDocuments;
    }

}

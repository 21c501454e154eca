package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB result of a document save, holding a time value and the URNs of documents removed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "remoteSaveDocumentResult", propOrder = {
    "time",
    "urnStringsOfRemovedDocuments"
})
public class RemoteSaveDocumentResult {

    // A primitive long, so it reads as 0 if the element is missing.
    protected long time;
    @XmlElement(nillable = true)
    protected List<String> urnStringsOfRemovedDocuments;

    /**
     * Gets the value of the time property.
     * 
     */
    public long getTime() {
        return time;
    }

    /**
     * Sets the value of the time property.
     * 
     */
    public void setTime(long value) {
        this.time = value;
    }

    /**
     * Gets the value of the urnStringsOfRemovedDocuments property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the urnStringsOfRemovedDocuments property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getUrnStringsOfRemovedDocuments().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getUrnStringsOfRemovedDocuments() {
        // Lazily created; an empty list means no documents were reported as removed.
        if (urnStringsOfRemovedDocuments == null) {
            urnStringsOfRemovedDocuments = new ArrayList<String>();
        }
        return this.urnStringsOfRemovedDocuments;
    }

}

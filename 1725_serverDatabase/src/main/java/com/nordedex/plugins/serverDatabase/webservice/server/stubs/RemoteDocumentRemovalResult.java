package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB result of a document removal listing removed URNs, URNs still referenced, and timestamps.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "remoteDocumentRemovalResult", propOrder = {
    "documentsRemoved",
    "documentsStillReferenced",
    "timestampsOfDocsStillReferenced"
})
public class RemoteDocumentRemovalResult {

    @XmlElement(nillable = true)
    protected List<String> documentsRemoved;
    @XmlElement(nillable = true)
    protected List<String> documentsStillReferenced;
    // Kept as a separate list from documentsStillReferenced; any pairing between the two is by
    // position and is not enforced here.
    @XmlElement(nillable = true)
    protected List<Long> timestampsOfDocsStillReferenced;

    /**
     * Gets the value of the documentsRemoved property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the documentsRemoved property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDocumentsRemoved().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getDocumentsRemoved() {
        // Lazily created; never null.
        if (documentsRemoved == null) {
            documentsRemoved = new ArrayList<String>();
        }
        return this.documentsRemoved;
    }

    /**
     * Gets the value of the documentsStillReferenced property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the documentsStillReferenced property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDocumentsStillReferenced().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getDocumentsStillReferenced() {
        // Lazily created; never null.
        if (documentsStillReferenced == null) {
            documentsStillReferenced = new ArrayList<String>();
        }
        return this.documentsStillReferenced;
    }

    /**
     * Gets the value of the timestampsOfDocsStillReferenced property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the timestampsOfDocsStillReferenced property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTimestampsOfDocsStillReferenced().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Long }
     * 
     * 
     */
    public List<Long> getTimestampsOfDocsStillReferenced() {
        // Lazily created; never null, and nil items may appear as null Longs.
        if (timestampsOfDocsStillReferenced == null) {
            timestampsOfDocsStillReferenced = new ArrayList<Long>();
        }
        return this.timestampsOfDocsStillReferenced;
    }

}

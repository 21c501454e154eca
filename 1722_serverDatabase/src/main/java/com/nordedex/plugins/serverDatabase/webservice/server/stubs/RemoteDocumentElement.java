package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlType;

/**
 * Bean for one stored document element with its id, modification time, URN and binary stream.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "remoteDocumentElement", propOrder = {
        "documentId",
        "modified",
        "urnString",
        "elementStreamHandler"
})
public class RemoteDocumentElement {

    // documentId is a primitive int, so an unset id reads as 0.
    protected int documentId;
    protected long modified;
    protected String urnString;
    // The element stream goes as an octet-stream attachment and may be null if never set.
    @XmlMimeType("application/octet-stream")
    protected DataHandler elementStreamHandler;

    /**
     * Gets the value of the documentId property.
     */
    public int getDocumentId() {
        return documentId;
    }

    /**
     * Sets the value of the documentId property.
     */
    public void setDocumentId(int value) {
        this.documentId = value;
    }

    /**
     * Gets the value of the modified property.
     */
    public long getModified() {
        return modified;
    }

    /**
     * Sets the value of the modified property.
     */
    public void setModified(long value) {
        this.modified = value;
    }

    /**
     * Gets the value of the urnString property.
     */
    public String getUrnString() {
        return urnString;
    }

    /**
     * Sets the value of the urnString property.
     */
    public void setUrnString(String value) {
        this.urnString = value;
    }

    /**
     * Gets the value of the elementStreamHandler property.
     */
    public DataHandler getElementStreamHandler() {
        return elementStreamHandler;
    }

    /**
     * Sets the value of the elementStreamHandler property.
     */
    public void setElementStreamHandler(DataHandler value) {
        this.elementStreamHandler = value;
    }

}

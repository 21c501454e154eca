package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Simple bean for storing the modification timestamp information about a document/folder
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "remoteElementTimestamp", propOrder = {
        "folderId",
        "modified",
        "name"
})
public class RemoteElementTimestamp {

    // Modified is a primitive long, so an unset value reads as 0.
    protected int folderId;
    protected long modified;
    // Name is the only field that may be null.
    protected String name;

    /**
     * Gets the value of the folderId property.
     */
    public int getFolderId() {
        return folderId;
    }

    /**
     * Sets the value of the folderId property.
     */
    public void setFolderId(int value) {
        this.folderId = value;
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
     * Gets the value of the name property.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     */
    public void setName(String value) {
        this.name = value;
    }

}

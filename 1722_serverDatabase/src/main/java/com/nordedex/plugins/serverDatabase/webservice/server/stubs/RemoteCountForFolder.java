package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds a count for the folder with the given id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "remoteCountForFolder", propOrder = {
        "folderId",
        "count"
})
public class RemoteCountForFolder {

    // Both values are primitive ints, so a missing count arrives as 0 and cannot be told apart
    // from a real zero.
    protected int folderId;
    protected int count;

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
     * Gets the value of the count property.
     */
    public int getCount() {
        return count;
    }

    /**
     * Sets the value of the count property.
     */
    public void setCount(int value) {
        this.count = value;
    }

}

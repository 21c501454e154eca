package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Web service bean describing a single folder row.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "remoteFolderRow", propOrder = {
        "folderId",
        "parentFolderId",
        "name",
        "hidden",
        "groupId",
        "retrievedTimestamp",
        "folderViewUrnString"
})
public class RemoteFolderRow {

    // Both ids are primitive ints and default to 0 when unset.
    protected int folderId;
    protected int parentFolderId;
    protected String name;
    // hidden is a primitive boolean and is false unless set.
    protected boolean hidden;
    protected int groupId;
    // retrievedTimestamp is a primitive long, so an unset value reads as 0 and cannot be told
    // apart from a real zero.
    protected long retrievedTimestamp;
    // folderViewUrnString and name are the only fields that may be null.
    protected String folderViewUrnString;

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
     * Gets the value of the parentFolderId property.
     */
    public int getParentFolderId() {
        return parentFolderId;
    }

    /**
     * Sets the value of the parentFolderId property.
     */
    public void setParentFolderId(int value) {
        this.parentFolderId = value;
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

    /**
     * Gets the value of the hidden property.
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * Sets the value of the hidden property.
     */
    public void setHidden(boolean value) {
        this.hidden = value;
    }

    /**
     * Gets the value of the groupId property.
     */
    public int getGroupId() {
        return groupId;
    }

    /**
     * Sets the value of the groupId property.
     */
    public void setGroupId(int value) {
        this.groupId = value;
    }

    /**
     * Gets the value of the retrievedTimestamp property.
     */
    public long getRetrievedTimestamp() {
        return retrievedTimestamp;
    }

    /**
     * Sets the value of the retrievedTimestamp property.
     */
    public void setRetrievedTimestamp(long value) {
        this.retrievedTimestamp = value;
    }

    /**
     * Gets the value of the folderViewUrnString property.
     */
    public String getFolderViewUrnString() {
        return folderViewUrnString;
    }

    /**
     * Sets the value of the folderViewUrnString property.
     */
    public void setFolderViewUrnString(String value) {
        this.folderViewUrnString = value;
    }

}

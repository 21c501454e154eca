package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Bean describing one folder, including its group, parent and display settings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "remoteFolderInformation", propOrder = {
        "folderId",
        "name",
        "groupId",
        "parentId",
        "modified",
        "folderViewUrnString",
        "folderColourXmlString",
        "folderColourModified"
})
public class RemoteFolderInformation {

    protected int folderId;
    protected String name;
    protected int groupId;
    // parentId is a primitive int, so there is no null value for a folder without a parent; any
    // such marker is a value chosen by the caller.
    protected int parentId;
    protected long modified;
    // The URN and colour XML are plain strings that may be null.
    protected String folderViewUrnString;
    protected String folderColourXmlString;
    // Of the two modification times only this one is boxed, so it alone may be null, while
    // modified is always present.
    protected Long folderColourModified;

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
     * Gets the value of the parentId property.
     */
    public int getParentId() {
        return parentId;
    }

    /**
     * Sets the value of the parentId property.
     */
    public void setParentId(int value) {
        this.parentId = value;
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

    /**
     * Gets the value of the folderColourXmlString property.
     */
    public String getFolderColourXmlString() {
        return folderColourXmlString;
    }

    /**
     * Sets the value of the folderColourXmlString property.
     */
    public void setFolderColourXmlString(String value) {
        this.folderColourXmlString = value;
    }

    /**
     * Gets the value of the folderColourModified property.
     */
    public Long getFolderColourModified() {
        return folderColourModified;
    }

    /**
     * Sets the value of the folderColourModified property.
     */
    public void setFolderColourModified(Long value) {
        this.folderColourModified = value;
    }

}

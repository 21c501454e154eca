package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Recursive tree of folders in which each child is itself a RemoteFolderTree, so depth is limited
 * only by the data.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "remoteFolderTree", propOrder = {
        "root",
        "children"
})
public class RemoteFolderTree {

    protected RemoteFolderInformation root;
    @XmlElement(nillable = true)
    protected List<RemoteFolderTree> children;

    /**
     * Gets the value of the root property.
     */
    public RemoteFolderInformation getRoot() {
        return root;
    }

    /**
     * Sets the value of the root property.
     */
    public void setRoot(RemoteFolderInformation value) {
        this.root = value;
    }

    /**
     * Gets the value of the children property.
     */
    public List<RemoteFolderTree> getChildren() {
        // Created on first access; a leaf returns an empty live list, not null.
        if (children == null) {
            children = new ArrayList<RemoteFolderTree>();
        }
        return this.children;
    }

}

/*
 * Describes a folder as a node with an id, a parent id, names, a URN, visibility, services and
 * child ids; the setters rename or move a node, or give it a new URN, in place.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.List;

public interface ServerFolderNode {
    GeneiousService getService();

    int getId();

    int getParentId();

    String getName();

    String getFolderName();

    URN getUrn();

    void setFolderName(String name);

    void setParentId(int newParentID);

    void setUrn(URN newUrn);

    boolean isVisible();

    List<GeneiousService> getServices();

    /**
     * @return The ID of all child nodes
     */
    List<Integer> getChildIds();

    String getUniqueID();
}

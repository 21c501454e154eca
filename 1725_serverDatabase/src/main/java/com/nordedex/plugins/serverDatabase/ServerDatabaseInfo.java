/*
 * Describes one view onto a server database service: its folder, user, display name and URN, the
 * folder ids and services it covers, and a unique id; name, folder and URN can be changed.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.List;

/**
 * Represents a view of a Server Database Service
 */
public interface ServerDatabaseInfo {
    GeneiousService getGeneiousService();
    
    int getFolderId();
    int getUserId();

    String getName();
    String getFolderName();

    URN getUrn();

    void setName(String name);
    void setFolderId(int folderId);

    void setUrn(URN urn);

    boolean isReadOnly2();

    List<GeneiousService> getServices();

    List<Integer> getFolderIds();

    String getUniqueID();
}

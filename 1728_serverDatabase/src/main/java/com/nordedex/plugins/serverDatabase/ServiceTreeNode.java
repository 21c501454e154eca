/*
 * Defines the folder-level contract for service-tree nodes, covering parent lookup, type, group,
 * names, folder URN, children, document ids and a unique id. Both
 * DisconnectedServerDatabaseService and NoAccessServerDatabaseService implement it.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.List;

public interface ServiceTreeNode {

    GeneiousService resolveParentService();

    int getType();

    int getGroup();

    String getName();

    String getFolderName();

    URN getFolderUrn();

    void setFolderName(String folderName);

    void setGroup(int group);

    void setFolderUrn(URN urn);

    boolean isRootFolder();

    List<GeneiousService> listChildServices();

    List<Integer> listDocumentIds();

    String getUniqueID();

}

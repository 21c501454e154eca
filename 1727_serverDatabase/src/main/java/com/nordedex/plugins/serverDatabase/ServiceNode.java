/*
 * Tree node contract giving a parent service, display order, editable folder name, child services
 * and integer ids.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.List;

interface ServiceNode {
    GeneiousService getParent();
    int getDisplayOrder();
    String getFolderName();
    void setFolderName(String folderName);
    List<GeneiousService> listChildren();
    List<Integer> getIds();
}

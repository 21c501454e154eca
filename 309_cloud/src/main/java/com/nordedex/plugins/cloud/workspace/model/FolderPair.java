/*
 * Links a database element key to the folder description it corresponds to, both fields fixed at
 * construction.
 */
package com.nordedex.plugins.cloud.workspace.model;

import com.nordedex.plugins.cloud.database.ElementKey;

public final class FolderPair {
    public final ElementKey databaseItem;
    public final FolderDto folder;

    public FolderPair(ElementKey databaseItem, FolderDto folder) {
        this.databaseItem = databaseItem;
        this.folder = folder;
    }
}

/*
 * Pairs a folder with its PerUserName key; neither argument is checked for null.
 */
package com.nordedex.plugins.cloud.workspace.dto;

import com.nordedex.plugins.cloud.database.PerUserName;

public final class FolderEntry {

    public final FolderDTO folder;
    public final PerUserName key;

    public FolderEntry(PerUserName key, FolderDTO folder) {
        this.key = key;
        this.folder = folder;
    }
}

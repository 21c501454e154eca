/*
 * Pairs a folder with the name to give it; neither argument is checked.
 */
package com.nordedex.plugins.cloud.workspace.dto;

public final class FolderRename {

    public final FolderDTO folder;
    public final String newName;

    public FolderRename(FolderDTO folder, String newName) {
        this.folder = folder;
        this.newName = newName;
    }
}

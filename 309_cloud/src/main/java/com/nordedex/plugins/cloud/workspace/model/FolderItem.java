/*
 * Pairs a folder description with a separate name string, both stored as given.
 */
package com.nordedex.plugins.cloud.workspace.model;

public final class FolderItem {
    public final FolderDto folder;
    public final String name;

    public FolderItem(FolderDto folder, String name) {
        this.folder = folder;
        this.name = name;
    }
}

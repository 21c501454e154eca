/*
 * Pairs a folder with a string, taken from the constructor's path argument.
 */
package com.nordedex.plugins.cloud.workspace.model;

public final class NamedFolder {
    public final FolderDto folder;
    public final String name;

    public NamedFolder(FolderDto folder, String path) {
        this.folder = folder;
        this.name = path;
    }
}

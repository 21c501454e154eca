/*
 * Pairs a folder context with an ordered list of child UUIDs, both stored as given.
 */
package com.nordedex.plugins.cloud.workspace.model;

import java.util.List;
import java.util.UUID;

public class FolderRef {
    public final FolderContext folder;
    public final List<UUID> childIds;

    public FolderRef(FolderContext folder, List<UUID> childIds) {
        this.folder = folder;
        this.childIds = childIds;
    }
}

package com.nordedex.plugins.cloud.workspace.dto;

import java.util.Set;
import java.util.UUID;

/**
 * Holds a {@link DocumentContext} together with a set of ids.
 */
public class FolderChildIds {

    /**
     * Despite the name this is a document context, not a folder.
     */
    public final DocumentContext folder;
    public final Set<UUID> childIds;

    public FolderChildIds(DocumentContext folder, Set<UUID> childIds) {
        // The set is kept as passed, not copied.
        this.folder = folder;
        this.childIds = childIds;
    }
}

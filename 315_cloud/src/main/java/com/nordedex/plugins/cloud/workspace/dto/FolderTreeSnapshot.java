package com.nordedex.plugins.cloud.workspace.dto;

import java.time.Instant;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

/**
 * Folders of the folder tree together with a timestamp.
 */
public class FolderTreeSnapshot {

    /**
     * Snapshot time.
     */
    public final Instant timestamp;

    /**
     * Maps a parent folder id to the set of its child folders.
     */
    public final Map<UUID, HashSet<FolderDTO>> foldersByParent;

    public FolderTreeSnapshot(Map<UUID, HashSet<FolderDTO>> foldersByParent, Instant timestamp) {
        this.timestamp = timestamp;
        this.foldersByParent = foldersByParent;
    }
}

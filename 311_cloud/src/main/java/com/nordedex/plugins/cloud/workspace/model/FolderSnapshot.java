/*
 * Holds folder data grouped under each parent folder id, together with the instant the snapshot
 * was taken; neither argument is checked for null.
 */
package com.nordedex.plugins.cloud.workspace.model;

import java.time.Instant;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

public class FolderSnapshot {
    // The map is stored as given, not copied
    public final Map<UUID, Collection<FolderDto>> foldersByParentId;
    public final Instant snapshotTime;

    public FolderSnapshot(Map<UUID, Collection<FolderDto>> foldersByParentId, Instant snapshotTime) {
        this.snapshotTime = snapshotTime;
        this.foldersByParentId = foldersByParentId;
    }
}

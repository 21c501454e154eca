/*
 * Holds a UUID-keyed map of folder description sets plus one remote update time; since FolderDto
 * equality is by id, each set keeps one entry per id.
 */
package com.nordedex.plugins.cloud.workspace.model;

import java.time.Instant;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

public class SyncSnapshot {
    public final Instant remoteUpdateTime;
    public final Map<UUID, HashSet<FolderDto>> foldersByParent;

    public SyncSnapshot(Map<UUID, HashSet<FolderDto>> folders, Instant remoteUpdateTime) {
        this.remoteUpdateTime = remoteUpdateTime;
        this.foldersByParent = folders;
    }
}

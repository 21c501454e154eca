/*
 * Event carrying the folder entries that were loaded. The collection is kept as given, with no
 * copy or null check.
 */
package com.nordedex.plugins.cloud.workspace.events;

import com.nordedex.plugins.cloud.workspace.dto.FolderEntry;

import java.util.Collection;

/**
 * Carries the folder entries that were loaded.
 */
public final class FoldersLoadedEvent {

    public final Collection<FolderEntry> folders;

    public FoldersLoadedEvent(Collection<FolderEntry> folders) {
        this.folders = folders;
    }
}

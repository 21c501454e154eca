package com.nordedex.plugins.cloud.workspace.events;

import java.util.UUID;

/**
 * Carries a folder id and whether that folder was deleted.
 */
public final class FolderStateEvent {

    /**
     * Deleted is false for any other state change of the folder.
     */
    public final UUID folderId;
    public final boolean deleted;

    public FolderStateEvent(UUID folderId, boolean deleted) {
        this.folderId = folderId;
        this.deleted = deleted;
    }
}

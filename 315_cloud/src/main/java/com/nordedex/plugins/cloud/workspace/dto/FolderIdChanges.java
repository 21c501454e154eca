/*
 * Groups the ids of added, removed and changed folders. All three collections are stored as given,
 * with no copy or null check, so later changes to them show through.
 */
package com.nordedex.plugins.cloud.workspace.dto;

import java.util.Collection;
import java.util.UUID;

/**
 * Encapsulation of Cloud folder changes.
 */
public class FolderIdChanges {

    public final Collection<UUID> addedIds;
    public final Collection<UUID> removedIds;
    public final Collection<UUID> changedIds;

    public FolderIdChanges(Collection<UUID> addedIds, Collection<UUID> removedIds, Collection<UUID> changedIds) {
        this.addedIds = addedIds;
        this.removedIds = removedIds;
        this.changedIds = changedIds;
    }
}

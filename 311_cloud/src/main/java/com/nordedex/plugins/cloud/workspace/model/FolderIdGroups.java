/*
 * Splits folder ids into added, removed and unchanged groups, held as three collections stored as
 * passed; nothing here checks that they are disjoint.
 */
package com.nordedex.plugins.cloud.workspace.model;

import java.util.Collection;
import java.util.UUID;

public class FolderIdGroups {
    public final Collection<UUID> addedIds;
    public final Collection<UUID> removedIds;
    public final Collection<UUID> unchangedIds;

    public FolderIdGroups(Collection<UUID> addedIds, Collection<UUID> removedIds, Collection<UUID> unchangedIds) {
        this.addedIds = addedIds;
        this.removedIds = removedIds;
        this.unchangedIds = unchangedIds;
    }
}

/*
 * Groups three UUID collections, for new, deleted and changed ids, into one value; the fields are
 * final but each collection is kept as given.
 */
package com.nordedex.plugins.cloud.workspace.model;

import java.util.Collection;
import java.util.UUID;

public class ChangeSet {
    public final Collection<UUID> newIds;
    public final Collection<UUID> deletedIds;
    public final Collection<UUID> changedIds;

    public ChangeSet(Collection<UUID> newIds, Collection<UUID> deletedIds, Collection<UUID> changedIds) {
        this.newIds = newIds;
        this.deletedIds = deletedIds;
        this.changedIds = changedIds;
    }
}

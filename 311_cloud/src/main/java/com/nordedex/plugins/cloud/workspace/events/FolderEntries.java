/*
 * Event payload wrapping a collection of folder records in a public field, stored as passed.
 */
package com.nordedex.plugins.cloud.workspace.events;

import com.nordedex.plugins.cloud.workspace.model.FolderRecord;

import java.util.Collection;

public final class FolderEntries {
    public final Collection<FolderRecord> entries;

    public FolderEntries(Collection<FolderRecord> entries) {
        this.entries = entries;
    }
}

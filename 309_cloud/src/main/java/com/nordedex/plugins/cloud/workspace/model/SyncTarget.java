/*
 * Describes what a sync applies to: an optional document record and updater, plus a flag saying
 * whether both are required.
 */
package com.nordedex.plugins.cloud.workspace.model;

import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

import com.nordedex.plugins.cloud.primitives.DocumentRecord;

public final class SyncTarget {
    @Nullable
    public final DocumentRecord descriptor;
    @Nullable
    public final FolderContext.DocumentUpdater updater;
    public final boolean requiresUpdater;

    public SyncTarget(boolean requiresUpdater, DocumentRecord descriptor, FolderContext.DocumentUpdater updater) {
        // Nulls are rejected only when requiresUpdater is true; with false, either or both may be
        // null.
        if (requiresUpdater) {
            Preconditions.checkNotNull(descriptor);
            Preconditions.checkNotNull(updater);
        }
        this.requiresUpdater = requiresUpdater;
        this.descriptor = descriptor;
        this.updater = updater;
    }
}

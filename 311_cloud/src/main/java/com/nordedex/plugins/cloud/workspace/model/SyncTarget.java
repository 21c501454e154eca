/*
 * Describes an optional sync target: a document info and an update callback, plus a flag saying
 * whether a target exists.
 */
package com.nordedex.plugins.cloud.workspace.model;

import com.nordedex.plugins.cloud.primitives.CloudDocumentInfo;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

public final class SyncTarget {
    @Nullable
    public final CloudDocumentInfo target;
    @Nullable
    public final DocumentSync.UpdateCallback callback;
    public final boolean isPresent;

    public SyncTarget(boolean present, CloudDocumentInfo target, DocumentSync.UpdateCallback updateCallback) {
        // Both values are required only when present is true; an absent target may carry nulls, so
        // readers check isPresent first.
        if(present) {
            Preconditions.checkNotNull(target);
            Preconditions.checkNotNull(updateCallback);
        }
        this.isPresent = present;
        this.target = target;
        this.callback = updateCallback;
    }
}

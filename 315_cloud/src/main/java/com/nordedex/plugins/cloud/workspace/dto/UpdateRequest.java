package com.nordedex.plugins.cloud.workspace.dto;

import com.nordedex.plugins.cloud.primitives.DocumentRecord2;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

public final class UpdateRequest {

    /** Non-null when {@link #hasDocument} is true. */
    @Nullable
    public final DocumentRecord2 folder;

    /** Non-null when {@link #hasDocument} is true. */
    @Nullable
    public final DocumentContext.DocumentUpdater updater;

    /** When true, {@link #folder} and {@link #updater} are set. */
    public final boolean hasDocument;

    /**
     * Folder and updater are checked only when hasDocument is true; otherwise either may be null.
     */
    public UpdateRequest(boolean hasDocument, DocumentRecord2 folder, DocumentContext.DocumentUpdater updater) {
        if (hasDocument) {
            Preconditions.checkNotNull(folder);
            Preconditions.checkNotNull(updater);
        }
        this.hasDocument = hasDocument;
        this.folder = folder;
        this.updater = updater;
    }
}

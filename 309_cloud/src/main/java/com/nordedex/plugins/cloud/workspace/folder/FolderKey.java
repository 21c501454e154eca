/*
 * Pairs a folder's UUID with a flag marking it local, both fixed at construction.
 */
package com.nordedex.plugins.cloud.workspace.folder;

import java.util.UUID;

public final class FolderKey {
    public final UUID id;
    public final boolean isLocal;

    public FolderKey(UUID id, boolean isLocal) {
        this.id = id;
        this.isLocal = isLocal;
    }
}

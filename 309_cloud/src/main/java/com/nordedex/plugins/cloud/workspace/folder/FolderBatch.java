/*
 * Wraps a collection of folder pairs in one final field, storing the given reference without
 * copying.
 */
package com.nordedex.plugins.cloud.workspace.folder;

import com.nordedex.plugins.cloud.workspace.model.FolderPair;

import java.util.Collection;

public final class FolderBatch {
    public final Collection<FolderPair> folders;

    public FolderBatch(Collection<FolderPair> folders) {
        this.folders = folders;
    }
}

/*
 * Counts the documents in a folder, optionally recursively, using only the local workspace. It
 * takes no lock and makes no server call. download returns null, and applyResult asks the manager
 * for the count.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.NamedRunnableList;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Request to get the number of items contained within a folder.
 */
public class ItemCountRequest extends WorkspaceRequest<Void, Integer> {
    private final UUID folderId;
    /**
     * Passed through to the manager to choose between a recursive and a direct count.
     */
    private final boolean recursive;

    public ItemCountRequest(UUID folderId, boolean recursive) {
        this.folderId = folderId;
        this.recursive = recursive;
    }

    @Override
    public void applyLock(WorkspaceItemLock locker) {

    }

    @Nullable
    @Override
    public Void download(CloudService cloudService) throws RequestExecutionException {
        // No server work; applyResult receives null here.
        return null;
    }

    @Override
    public Integer applyResult(CloudWorkspaceManager2 manager, Void ___, NamedRunnableList pendingWork) throws RequestExecutionException {
        // The count comes from the workspace's current local state, not from the server.
        return manager.countDocuments(folderId, recursive);
    }
}

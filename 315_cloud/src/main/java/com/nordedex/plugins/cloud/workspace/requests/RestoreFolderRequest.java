/*
 * Sends a single folder id to the client's purgeDeletedItems and applies the restored folders and
 * documents from the response to local data, taking no lock.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.nucleus.rest.model.RestoreDeletedItemsStatusResponse;
import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

public class RestoreFolderRequest extends WorkspaceRequest<RestoreDeletedItemsStatusResponse, Void, Void> {
    private final UUID folderId;

    public RestoreFolderRequest(UUID folderId) {
        this.folderId = folderId;
    }

    /**
     * No lock is registered with the lock manager.
     */
    @Override
    public void applyLock(WorkspaceItemLock lockManager) {
    }

    @Nullable
    @Override
    public RestoreDeletedItemsStatusResponse execute(CloudWorkspaceClient client) throws RequestExecutionException {
        // Set.of rejects a null element, so a null folderId throws NullPointerException here
        // before any server call.
        return client.purgeDeletedItems(getProgressListener(), Set.of(folderId));
    }

    @Override
    public Void applyResult(WorkspaceLocalDataManager localDataManager, RestoreDeletedItemsStatusResponse restoredItems, CallbackRegistry callbackRegistry) throws RequestExecutionException {
        // Handled like RestoreDocumentsRequest: the response's restored folders and documents go
        // to applyRestored with the callback registry.
        localDataManager.applyRestored(restoredItems.getData().getRestoredFolders(), restoredItems.getData().getRestoredDocuments(), callbackRegistry);
        return null;
    }
}

/*
 * Restores one folder from trash. executeRemote sends a single-element id list to the cloud
 * service without taking any lock, and processResult applies the restored folders and documents
 * from the response through the manager.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.nucleus.rest.model.RestoreDeletedItemsStatusResponse;
import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.TaskQueue;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

public class RestoreFolderRequest extends WorkspaceRequest {
    private final UUID folderId;

    public RestoreFolderRequest(UUID folderId) {
        this.folderId = folderId;
    }

    @Override
    public void applyLock(WorkspaceItemLock pathLock) {
        // no lock is needed
    }

    @Nullable
    public RestoreDeletedItemsStatusResponse restore(CloudService cloudService) throws RequestExecutionException {
        // The id is sent as a one-item list, and the response is applied in full, whatever folders
        // and documents it lists.
        return cloudService.restoreItemsFromTrash(
                getProgressListener(),
                List.of(folderId)
        );
    }

    public Void applyResponse(CloudWorkspaceManager2 manager, RestoreDeletedItemsStatusResponse response, TaskQueue taskList) throws RequestExecutionException {
        // This is the same local update as the document restore: both restored lists from the
        // response data go to the manager with the task queue. A null response would fail at
        // getData.
        manager.applyDeletedFolders(
                response.getData().getRestoredFolders(),
                response.getData().getRestoredDocuments(),
                taskList
        );
        return null;
    }

    @Override
    public Object processResult(CloudWorkspaceManager2 manager, Object response, TaskQueue taskList) throws RequestExecutionException {
        return applyResponse(manager, (RestoreDeletedItemsStatusResponse) response, taskList);
    }

    @Override
    @Nullable
    public Object executeRemote(CloudService cloudService) throws RequestExecutionException {
        return restore(cloudService);
    }
}

/*
 * Renames a workspace folder on the cloud service and applies the folder the service returns to
 * local data. No path lock is taken, the request is exclusive, and executeRemote simply delegates
 * to renameRemote.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.model.FolderDto;

import javax.annotation.Nonnull;

public final class DatabaseUpdateRequest extends WorkspaceRequest {
    public final CloudWorkspaceService service;
    public final String path;

    public DatabaseUpdateRequest(CloudWorkspaceService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public void applyLock(WorkspaceItemLock pathLock) {
        // no lock is needed
    }

    @Nonnull
    public Void renameRemote(CloudService cloudService) throws RequestExecutionException {
        FolderDto folder = cloudService.renameItem(
                getProgressListener(),
                service.getCloudFolderId(),
                path
        );
        // The folder returned by the remote call is handed to local data inside the executeAction
        // callback, which supplies both the local data and the task list for the update. The
        // unlocker argument is not used.
        executeAction((localData, unlocker, noLockTaskList) -> {
            localData.updateFolder(folder, noLockTaskList);
        });
        return null;
    }

    @Override
    public boolean isExclusive() {
        return true;
    }

    @Override
    @Nonnull
    public Object executeRemote(CloudService cloudService) throws RequestExecutionException {
        return renameRemote(cloudService);
    }
}

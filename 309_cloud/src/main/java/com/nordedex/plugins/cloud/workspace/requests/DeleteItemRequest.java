/*
 * Deletes a workspace folder in two phases. First, executeRemote makes the remote call for the
 * service's cloud folder, passing the permanent flag, and returns a FolderKey built from the same
 * id and flag. Then processResult takes that key and either deletes the folder locally or finishes
 * a soft deletion through the manager. No path lock is taken, and the request is exclusive.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.TaskQueue;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.folder.FolderKey;

import javax.annotation.Nonnull;

import jebl.util.ProgressListener;

public final class DeleteItemRequest extends WorkspaceRequest {
    private final CloudWorkspaceService service;
    private final boolean permanent;

    public DeleteItemRequest(CloudWorkspaceService service, boolean permanent, ProgressListener progressListener) {
        super(progressListener);
        this.service = service;
        this.permanent = permanent;
    }

    @Override
    public void applyLock(WorkspaceItemLock pathLock) {
        // no lock is needed
    }

    @Nonnull
    public FolderKey deleteRemote(CloudService cloudService) throws ClientException {
        cloudService.setShared(
                getProgressListener(),
                service.getCloudFolderId(),
                permanent
        );
        return new FolderKey(service.getCloudFolderId(), permanent);
    }

    @Nonnull
    public FolderKey applyDelete(CloudWorkspaceManager2 manager, FolderKey key, TaskQueue taskList) throws RequestExecutionException {
        // A permanent delete removes the folder from the manager by its key. Otherwise the key
        // must not be local, and only its id is passed on to finish the deletion with the task
        // queue.
        if (permanent) {
            manager.deleteFolder(key);
        } else {
            if (key.isLocal) {
                throw new IllegalStateException("Soft-delete process method called for a permanent-delete event");
            }
            manager.finishFolderDeletion(key.id, taskList);
        }
        return key;
    }

    @Override
    public boolean isExclusive() {
        return true;
    }

    @Override
    @Nonnull
    public Object processResult(CloudWorkspaceManager2 manager, Object key, TaskQueue taskList) throws RequestExecutionException {
        // The cast assumes the value is the FolderKey that executeRemote produced.
        return applyDelete(manager, (FolderKey) key, taskList);
    }

    @Override
    @Nonnull
    public Object executeRemote(CloudService cloudService) throws RequestExecutionException {
        return deleteRemote(cloudService);
    }
}

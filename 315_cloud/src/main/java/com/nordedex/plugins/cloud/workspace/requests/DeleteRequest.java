/*
 * Deletes the service's cloud folder in two steps: execute sends one setItemEnabled call carrying
 * the permanent flag and returns a FolderStateEvent for that folder, then processResponse takes
 * that event back and updates local workspace data from it. The permanent flag chosen at
 * construction sets both the value sent to the server and which local handler runs afterwards.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;
import com.nordedex.plugins.cloud.workspace.events.FolderStateEvent;

import javax.annotation.Nonnull;

import jebl.util.ProgressListener;

public final class DeleteRequest extends WorkspaceRequest
{
    private final CloudWorkspaceService service;
    /**
     * Sent unchanged to setItemEnabled, and in processDeletion it picks onFolderDeleted when true
     * and purgeFolder when false.
     */
    private final boolean permanent;

    public DeleteRequest(
        CloudWorkspaceService service,
        boolean permanent,
        ProgressListener progressListener
    ) {
        super(progressListener);
        this.service = service;
        this.permanent = permanent;
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {

    }

    public @Nonnull FolderStateEvent deleteItems(CloudWorkspaceClient client) throws ClientException
    {
        client.setItemEnabled(getProgressListener(), service.getCloudFolderId(), permanent);
        // The event is built locally from the same folder id and flag, not from anything the
        // client returns.
        return new FolderStateEvent(service.getCloudFolderId(), permanent);
    }

    public @Nonnull FolderStateEvent processDeletion(
        WorkspaceLocalDataManager workspaceDataMgr,
        FolderStateEvent result,
        CallbackRegistry callbacks
    ) throws RequestExecutionException {
        if (permanent) {
            workspaceDataMgr.onFolderDeleted(result);
        } else {
            // Only reached when permanent is false; an event whose deleted field is set stops with
            // IllegalStateException before any local folder is purged.
            if (result.deleted) {
                throw new IllegalStateException("Soft-delete process method called for a permanent-delete event");
            }
            workspaceDataMgr.purgeFolder(result.folderId, callbacks);
        }
        return result;
    }

    @Override
    public boolean isReadOnly2() {
        return true;
    }

    @Override
    public @Nonnull Object processResponse(
        WorkspaceLocalDataManager workspaceDataMgr,
        Object response,
        CallbackRegistry callbacks
    ) throws RequestExecutionException {
        // The cast expects the FolderStateEvent that execute returned.
        return processDeletion(workspaceDataMgr, (FolderStateEvent) response, callbacks);
    }

    @Override
    public @Nonnull Object execute(CloudWorkspaceClient client) throws RequestExecutionException {
        return deleteItems(client);
    }
}

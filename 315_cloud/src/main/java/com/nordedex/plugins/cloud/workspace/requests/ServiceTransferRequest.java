/*
 * Copies a source workspace folder into a target folder on the server, then applies the result
 * locally. execute calls copyItem with both cloud folder ids and returns the FolderDTO it gets
 * back. processResponse takes that DTO, marks the source's documents as not deleted, updates the
 * local folder from the DTO and commits.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;
import com.nordedex.plugins.cloud.workspace.dto.FolderDTO;

import javax.annotation.Nonnull;

public final class ServiceTransferRequest extends WorkspaceRequest
{
    private final CloudWorkspaceService source;
    private final CloudWorkspaceService target;

    public ServiceTransferRequest(
        CloudWorkspaceService source,
        CloudWorkspaceService target
    ) {
        this.source = source;
        this.target = target;
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {

    }

    public @Nonnull FolderDTO transfer(CloudWorkspaceClient client) throws ClientException
    {
        return client.copyItem(getProgressListener(), source.getCloudFolderId(), target.getCloudFolderId());
    }

    public @Nonnull Void applyTransfer(
        WorkspaceLocalDataManager workspaceDataMgr,
        FolderDTO result,
        CallbackRegistry callbacks
    ) {
        workspaceDataMgr.setDocumentsDeleted(source, false);
        workspaceDataMgr.updateFolder(result, callbacks);
        // Commits only after both local updates have been made; the method then returns null.
        workspaceDataMgr.commitChanges(callbacks);
        return null;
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
        // The cast expects the FolderDTO that transfer returned.
        return applyTransfer(workspaceDataMgr, (FolderDTO) response, callbacks);
    }

    @Override
    public @Nonnull Object execute(CloudWorkspaceClient client) throws RequestExecutionException {
        return transfer(client);
    }
}

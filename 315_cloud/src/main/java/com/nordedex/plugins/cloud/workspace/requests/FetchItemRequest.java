/*
 * Calls the client's renameItem with the service's cloud folder id and the item id, then applies
 * the returned folder DTO to local data inside runLocked; it takes no lock and reports itself
 * read-only.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.dto.FolderDTO;

import javax.annotation.Nonnull;

public final class FetchItemRequest extends WorkspaceRequest<Void, Void, Object> {
    public final CloudWorkspaceService service;
    public final String itemId;

    public FetchItemRequest(CloudWorkspaceService service, String itemId) {
        this.service = service;
        this.itemId = itemId;
    }

    @Override
    public void applyLock(WorkspaceItemLock lockManager) {
    }

    @Nonnull
    @Override
    public Void execute(CloudWorkspaceClient client) throws RequestExecutionException {
        // The server call runs outside runLocked, so only the local folder update runs through
        // runLocked, with noLockTaskList handed on to updateFolder.
        FolderDTO dto = client.renameItem(getProgressListener(), service.getCloudFolderId(), itemId);
        runLocked((localData, unlocker, noLockTaskList) -> {
            localData.updateFolder(dto, noLockTaskList);
        });
        return null;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}

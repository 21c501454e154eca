/*
 * Updates access rights on a cloud folder and stores the folder the server returns. With the
 * folder locked, execute sends the principal-to-rights map for the workspace's cloud folder and
 * returns the resulting FolderDTO. applyResult passes that DTO to updateFolder, so local data
 * reflects what the server returned rather than the requested map.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.ExtendedPrincipal;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;
import com.nordedex.plugins.cloud.workspace.dto.FolderDTO;

import java.util.Map;

import javax.annotation.Nonnull;

import jebl.util.ProgressListener;

/**
 * A request to update permissions on a folder
 */
public final class WorkspaceItemsRequest extends WorkspaceRequest {
    private final CloudWorkspaceService workspaceService;
    /**
     * Maps each principal to its access rights and is passed to the client as given.
     */
    private final Map<ExtendedPrincipal, AccessRights> folderSettings;

    public WorkspaceItemsRequest(
            ProgressListener progressListener,
            CloudWorkspaceService workspaceService,
            Map<ExtendedPrincipal, AccessRights> folderSettings
    ) {
        super(progressListener);
        this.workspaceService = workspaceService;
        this.folderSettings = folderSettings;
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
        lock.lockFolder();
    }

    @Nonnull
    public FolderDTO updateFolderPermissions(CloudWorkspaceClient client) throws ClientException {
        // Only the server call happens here; local data is untouched until applyResult.
        return client.updateFolderPermissions(getProgressListener(), workspaceService.getCloudFolderId(), folderSettings);
    }

    public Void storeWorkspaceItems(WorkspaceLocalDataManager localData, FolderDTO folder, CallbackRegistry callbacks) throws RequestExecutionException {
        // Returns null; the effect is the local folder update.
        localData.updateFolder(folder, callbacks);
        return null;
    }

    @Override
    public Object applyResult(WorkspaceLocalDataManager localData, Object items, CallbackRegistry callbacks) throws RequestExecutionException {
        // The cast relies on execute having returned the FolderDTO from updateFolderPermissions.
        return storeWorkspaceItems(localData, (FolderDTO) items, callbacks);
    }

    @Override
    @Nonnull
    public Object execute(CloudWorkspaceClient client) throws RequestExecutionException {
        return updateFolderPermissions(client);
    }
}

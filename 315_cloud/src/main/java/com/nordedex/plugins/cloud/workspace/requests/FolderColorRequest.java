/*
 * Changes a folder's color on the server and then in local data. updateColor sends the color for
 * the workspace's cloud folder, then applies it locally inside runLocked. applyLock takes no lock
 * beforehand.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;

import java.awt.Color;

import javax.annotation.Nonnull;

/**
 * A request to update the color associated with a folder.
 */
public final class FolderColorRequest extends WorkspaceRequest {
    public final CloudWorkspaceService workspaceService;
    public final Color color;

    public FolderColorRequest(CloudWorkspaceService workspaceService, Color color) {
        this.workspaceService = workspaceService;
        this.color = color;
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
        //nothing to do
    }

    @Nonnull
    public Void updateColor(CloudWorkspaceClient client) throws RequestExecutionException {
        // The server call comes first, so if it throws, the local color is left unchanged.
        client.setItemColor(getProgressListener(), workspaceService.getCloudFolderId(), color);
        runLocked((wldm, lock, callbacks) -> wldm.updateFolderColor(workspaceService, color, callbacks));
        // The Void result carries no data.
        return null;
    }

    @Override
    public boolean isReadOnly2() {
        return true;
    }

    @Override
    @Nonnull
    public Object execute(CloudWorkspaceClient client) throws RequestExecutionException {
        return updateColor(client);
    }
}

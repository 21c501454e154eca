/*
 * Exclusive request that merges one CloudWorkspaceService into another without locking any
 * workspace item. The background step calls CloudService.moveItem with the source and target cloud
 * folder ids and gets back a FolderDto. complete then refreshes the source folder's documents,
 * applies that FolderDto to the manager and refreshes all documents, queuing work on the given
 * task list.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.NamedRunnableList;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.model.FolderDto;

import javax.annotation.Nonnull;

public final class MergeServicesRequest extends WorkspaceRequest {

    private final CloudWorkspaceService sourceService;
    private final CloudWorkspaceService targetService;

    public MergeServicesRequest(CloudWorkspaceService sourceService, CloudWorkspaceService targetService) {
        this.sourceService = sourceService;
        this.targetService = targetService;
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
    }


    @Nonnull
    public FolderDto fetchMergePlan(com.nordedex.plugins.cloud.client.CloudService cloudService) throws ClientException {
        // The source id is passed first and the target id second; swapping the constructor
        // arguments reverses the move.
        return cloudService.moveItem(getProgressListener(), sourceService.getCloudFolderId(), targetService.getCloudFolderId());
    }


    @Nonnull
    public Void mergeServices(CloudWorkspaceManager2 manager, FolderDto cloudState, NamedRunnableList taskList) {
        // The source folder is refreshed before the folder update is applied, and the full
        // document refresh comes last; the false flag is passed through to
        // refreshDocumentsInFolder as is.
        manager.refreshDocumentsInFolder(sourceService, false);
        manager.updateFolder(cloudState, taskList);
        manager.refreshAllDocuments(taskList);
        // Void result, so the value returned here carries no data.
        return null;
    }


    @Override
    public boolean isExclusive() {
        return true;
    }

    @Nonnull
    @Override
    public Object complete(CloudWorkspaceManager2 manager, Object value, NamedRunnableList taskList) throws RequestExecutionException {
        return mergeServices(manager, (FolderDto) value, taskList);
    }

    @Nonnull
    @Override
    public Object runInBackground(com.nordedex.plugins.cloud.client.CloudService cloudService) throws RequestExecutionException {
        return fetchMergePlan(cloudService);
    }
}

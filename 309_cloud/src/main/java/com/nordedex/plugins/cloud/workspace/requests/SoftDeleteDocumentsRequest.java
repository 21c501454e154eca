/*
 * Soft-deletes a list of documents in three steps. The background step sends the documents to the
 * cloud service in one updateDocuments call and queues the FolderProperties it returns. applyItem
 * refreshes the matching local folder from those properties. applyToWorkspace then checks every
 * document and throws IllegalStateException for the first one that is neither in the deleted-items
 * root folder nor in trash.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.DocumentLockSet;
import com.nordedex.plugins.cloud.workspace.TaskQueue;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.model.FolderProperties;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.annotation.Nonnull;

import jebl.util.ProgressListener;

public class SoftDeleteDocumentsRequest extends WorkspaceRequest<Void, FolderProperties, Void> {
    private final List<AnnotatedPluginDocument> documents;

    /**
     * Request for soft-deleting {@link AnnotatedPluginDocument documents}.
     *
     * @param documents The documents to soft-delete.
     */
    public SoftDeleteDocumentsRequest(List<AnnotatedPluginDocument> documents,
                                      ProgressListener progressListener) {
        super(progressListener);
        // A null list is rejected at construction; an empty list is accepted.
        Preconditions.checkNotNull(documents);
        this.documents = documents;
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
        lock.lockDocuments(documents, true);
    }

    @Nonnull
    public Void fetchFromServer(CloudService cloudService) throws RequestExecutionException {
        // The service result is cast to FolderProperties, the queued-item type, and exactly one
        // item is queued per request.
        FolderProperties result = (FolderProperties) cloudService.updateDocuments(getProgressListener(), documents).getResult();
        queueItem(result);
        return null;
    }

    @Override
    protected void applyItem(CloudWorkspaceManager2 workspaceManager, DocumentLockSet unlocker, TaskQueue noLockTaskList, FolderProperties result) throws RequestExecutionException {
        // The queued properties go to refreshFolderById with the unlocked task queue.
        workspaceManager.refreshFolderById(result, noLockTaskList);
    }

    @Override
    public Void applyToWorkspace(CloudWorkspaceManager2 cloudWorkspaceManager, Void removeResults, TaskQueue taskQueue) throws RequestExecutionException {
        // Check that all soft-deletions were applied locally
        for (AnnotatedPluginDocument doc : documents) {
            CloudWorkspaceService database = (CloudWorkspaceService) doc.getDatabase();
            // Either condition counts as soft-deleted. A document failing both stops the loop, and
            // the exception names its database id and document name.
            if (!database.isDeletedItemsRootFolder() && !cloudWorkspaceManager.isInTrash((CloudWorkspaceService) doc.getDatabase())) {
                throw new IllegalStateException("Soft-deleted document appears to not have been soft-deleted locally: " + database.getUniqueID() + "/" + doc.getName());
            }
        }
        return null;
    }

    @Override
    @Nonnull
    public Object runInBackground(CloudService cloudService) throws RequestExecutionException {
        return fetchFromServer(cloudService);
    }
}

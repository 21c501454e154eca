/*
 * Saves into the cloud workspace under a workspace lock in up to three progress-weighted steps. It
 * exports a deleted document and updates local document state from the id changes, creates a
 * folder through the client, and uploads the document when a folder id is given. Each server
 * result is applied to local data through runLocked, with the folder update applied last.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;
import com.nordedex.plugins.cloud.workspace.dto.DocumentContext;
import com.nordedex.plugins.cloud.workspace.dto.FolderDTO;
import com.nordedex.plugins.cloud.workspace.dto.FolderIdChanges;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;

public class SaveItemRequest extends WorkspaceRequest<Void, Void, Object> {
    private final CloudWorkspaceService service;
    @Nullable
    private final UUID folderId;
    @Nullable
    private final AnnotatedPluginDocument document;
    @Nullable
    private final AnnotatedPluginDocument deletedDocument;

    public SaveItemRequest(CloudWorkspaceService service, @Nullable UUID folderId, @Nullable AnnotatedPluginDocument document, @Nullable AnnotatedPluginDocument deletedDocument, CompositeProgressListener progressListener) {
        super(progressListener);
        // A folder id requires a document, so the upload step never receives null; a document
        // without a folder id is still allowed and only reaches prepareSave.
        Preconditions.checkNotNull(service);
        if (folderId != null) {
            Preconditions.checkNotNull(document);
        }
        this.service = service;
        this.folderId = folderId;
        this.document = document;
        this.deletedDocument = deletedDocument;
    }

    @Override
    public void applyLock(WorkspaceItemLock lockManager) {
        lockManager.lockWorkspace(true);
    }

    @Override
    public void prepare(WorkspaceLocalDataManager localDataManager) throws RequestExecutionException {
        if (document != null) {
            localDataManager.prepareSave(document, folderId);
        }
    }

    @Nullable
    @Override
    public Void execute(CloudWorkspaceClient client) throws RequestExecutionException {
        // uploading a document weighs far more than the other steps
        int taskUploadWeight = folderId == null ? 1 : 100;
        // The weights are 1, 1 and taskUploadWeight: with a folder id the upload is 100 of 102
        // parts, and without one each step is a third.
        CompositeProgressListener steps = new CompositeProgressListener(getProgressListener(), 1, 1, taskUploadWeight);
        steps.beginSubtask();
        if (deletedDocument != null) {
            FolderIdChanges folderIdChanges = client.exportDocuments(steps, List.of(deletedDocument)).getResult();
            runLocked((localData, unlocker, noLockTaskList) -> {
                // Ids reported as added are marked with true in updateDocumentState, and removed
                // ids with false.
                for (UUID uuid : folderIdChanges.addedIds) {
                    localData.updateDocumentState(uuid, true, noLockTaskList);
                }
                for (UUID uuid : folderIdChanges.removedIds) {
                    localData.updateDocumentState(uuid, false, noLockTaskList);
                }
            });
        }
        // Each beginSubtask runs whether or not its step does any work, so the progress stays
        // aligned with the three weights.
        steps.beginSubtask();
        // createFolder runs on every save, with folderId possibly null.
        FolderDTO folder = client.createFolder(steps, service.getCloudFolderId(), folderId);
        steps.beginSubtask();
        if (folderId != null) {
            DocumentContext context = client.uploadDocument(steps, service.getCloudFolderId(), folderId, document, true);
            runLocked((localData, logEntries, noLockTaskList) -> {
                localData.addDocument(context, Map.of(), noLockTaskList);
            });
        }
        // The folder update is applied after any uploaded document has been added locally.
        runLocked((localData, logEntries, noLockTaskList) -> {
            localData.updateFolder(folder, noLockTaskList);
        });
        return null;
    }
}

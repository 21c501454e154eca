/*
 * Moves a document into a folder, replaces it, or both, and updates the workspace folder on the
 * server and locally. beforeExecute sets the document's folder locally first. The background step
 * optionally downloads the replacement document, copies the item through the service, and uploads
 * the document when a folder is given, queueing a local update for each part. Updates are queued
 * in this order: deletions from the replacement's change set, the upload completion, then the
 * folder update.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.model.ChangeSet;
import com.nordedex.plugins.cloud.workspace.model.FolderContext;
import com.nordedex.plugins.cloud.workspace.model.FolderDto;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;

/**
 * Request for updating a document and the folder it is in.
 */
public class UpdateDocumentRequest extends WorkspaceRequest<Void, Void, Void> {
    private final CloudWorkspaceService workspaceService;
    /**
     * When null, no upload happens and the three progress subtasks get equal weight.
     */
    @Nullable
    private final UUID folderId;
    @Nullable
    private final AnnotatedPluginDocument document;
    @Nullable
    private final AnnotatedPluginDocument replacementDocument;

    /**
     * Request for updating a document and the folder it is in.
     *
     * @param database            A Cloud Workspace
     * @param folderId            The folder to put the document in, or null
     * @param document            The document to put in the folder. Required when folderId is given.
     * @param replacementDocument Optional updated document
     * @param progressListener    Listener for the progress of the request
     */
    public UpdateDocumentRequest(CloudWorkspaceService database, @Nullable UUID folderId, @Nullable AnnotatedPluginDocument document, @Nullable AnnotatedPluginDocument replacementDocument, CompositeProgressListener progressListener) {
        super(progressListener);
        Preconditions.checkNotNull(database);
        // The upload below sends the document whenever folderId is set, so the constructor
        // requires a non-null document in that case.
        if (folderId != null) {
            Preconditions.checkNotNull(document);
        }
        this.workspaceService = database;
        this.folderId = folderId;
        this.document = document;
        this.replacementDocument = replacementDocument;
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
        lock.lockWorkspace(true);
    }

    @Override
    public void beforeExecute(CloudWorkspaceManager2 manager) throws RequestExecutionException {
        // Only sets the folder locally when a document was given; folderId may be null here.
        if (document != null) {
            manager.setDocumentFolder(document, folderId);
        }
    }

    @Nullable
    public Void fetchFromServer(CloudService cloudService) throws RequestExecutionException {
        // Weights the three subtasks 1:1:count. With a folder, the upload subtask gets 100 of 102
        // parts (about 98%); without one, each subtask gets a third.
        int count = folderId == null ? 1 : 100;
        CompositeProgressListener progressListener = new CompositeProgressListener(getProgressListener(), new double[]{1, 1, count});
        // beginSubtask is called three times on every path, even when the replacement download or
        // the upload is skipped, so the weights stay aligned.
        progressListener.beginSubtask();

        if (replacementDocument != null) {
            // Both the change set's new ids and its deleted ids are deleted locally; the two calls
            // differ only in the flag passed to deleteDocument.
            ChangeSet remoteChanges = (ChangeSet) cloudService.downloadDocuments(progressListener, List.of(replacementDocument)).getResult();
            queueUpdate((localData, unlocker, noLockTaskList) -> {
                for (UUID newId : remoteChanges.newIds) {
                    localData.deleteDocument(newId, true, noLockTaskList);
                }
                for (UUID removedId : remoteChanges.deletedIds) {
                    localData.deleteDocument(removedId, false, noLockTaskList);
                }
            });
        }

        progressListener.beginSubtask();
        // Runs on every path; folderId may be null, and the returned properties feed the final
        // folder update.
        FolderDto itemProperties = cloudService.copyItem(progressListener, workspaceService.getCloudFolderId(), folderId);

        progressListener.beginSubtask();
        if (folderId != null) {
            FolderContext updated = cloudService.uploadDocument(progressListener, workspaceService.getCloudFolderId(), folderId, document, true);
            // Completes the local upload with the server's FolderContext and an empty map.
            queueUpdate((localData, logEntries, noLockTaskList) ->
                    // Update the local document with information from the server
                    localData.completeDocumentUpload(updated, Map.of(), noLockTaskList));
        }

        // Queued last of the updates, after any replacement deletions and upload completion.
        queueUpdate((localData, logEntries, noLockTaskList) -> localData.updateFolder(itemProperties, noLockTaskList));

        return null;
    }

    @Nullable
    @Override
    public Object runInBackground(CloudService cloudService) throws RequestExecutionException {
        return fetchFromServer(cloudService);
    }
}

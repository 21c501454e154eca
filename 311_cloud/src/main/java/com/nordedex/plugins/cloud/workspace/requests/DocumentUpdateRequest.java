/*
 * Request that optionally creates a new document, creates a folder, and, when a folder id is
 * given, uploads an existing document into it. Remote calls run in executeRemote, and each result
 * becomes a task added with addTask that updates the local workspace data. Progress is split into
 * three subtasks whose weights depend on whether an upload happens.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.cloud.client.CloudApi;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceSync;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.model.DocumentSync;
import com.nordedex.plugins.cloud.workspace.model.FolderDto;
import com.nordedex.plugins.cloud.workspace.model.FolderIdGroups;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;

public class DocumentUpdateRequest extends CloudRequest<Void, Void, Void> {
    private final CloudWorkspaceService workspaceService;
    @Nullable
    private final UUID folderId;
    @Nullable
    private final AnnotatedPluginDocument document;

    @Nullable
    private final AnnotatedPluginDocument newDocument;

    public DocumentUpdateRequest(
            CloudWorkspaceService workspaceService,
            @Nullable UUID folderId,
            @Nullable AnnotatedPluginDocument document,
            @Nullable AnnotatedPluginDocument newDocument,
            CompositeProgressListener listener
    ) {
        super(listener);
        Preconditions.checkNotNull(workspaceService);
        // An upload needs a document, so a folder id without one is rejected here.
        if (folderId != null) {
            Preconditions.checkNotNull(document);
        }
        this.workspaceService = workspaceService;
        this.folderId = folderId;
        this.document = document;
        this.newDocument = newDocument;
    }

    @Override
    public void acquireLocks(WorkspaceItemLock lock) {
        lock.lockAllDocuments(true);
    }

    @Override
    public void preExecute(CloudWorkspaceSync localData) throws RequestExecutionException {
        // Records the folder id for the document locally before any remote call; folderId may be
        // null here.
        if (document != null) {
            localData.setDocumentId(document, folderId);
        }
    }

    @Nullable
    @Override
    public Void executeRemote(CloudApi api) throws RequestExecutionException {
        return updateDocuments(api);
    }

    @Nullable
    public Void updateDocuments(CloudApi api) throws RequestExecutionException {
        // Weights the third subtask: with no folder id the three steps count 1, 1 and 1, a third
        // each; with one they count 1, 1 and 100, so the upload covers 100 of 102 parts.
        final int remainingWork = folderId == null ? 1 : 100;
        CompositeProgressListener progress = new CompositeProgressListener(getListener(), 1, 1, remainingWork);
        progress.beginSubtask();
        if (newDocument != null) {
            FolderIdGroups result = api.createDocuments(progress, List.of(newDocument)).getValue();
            addTask((data, locks, taskList) -> {
                // Ids in addedIds and removedIds are both passed to deleteDocument, differing only
                // in the boolean flag.
                for (UUID id : result.addedIds) {
                    data.deleteDocument(id, true, taskList);
                }
                for (UUID id : result.removedIds) {
                    data.deleteDocument(id, false, taskList);
                }
            });
        }
        progress.beginSubtask();
        // Runs on every call, whether or not a folder id was given.
        FolderDto dto = api.createFolder(progress, workspaceService.getFolderId(), this.folderId);
        progress.beginSubtask();
        if (folderId != null) {
            DocumentSync sync = api.uploadDocument(progress, workspaceService.getFolderId(), this.folderId, this.document, true);
            this.addTask((data, locks, taskList) -> {
                data.completeUpload(sync, Map.of(), taskList);
            });
        }
        // Queued last, after any document-deletion and upload-completion tasks added above.
        addTask((data, locks, taskList) -> {
            data.updateFolder(dto, taskList);
        });
        return null;
    }
}

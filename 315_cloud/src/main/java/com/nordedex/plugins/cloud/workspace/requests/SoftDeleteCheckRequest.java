/*
 * Checks that documents are soft-deleted. It locks them, fetches their metadata from the server
 * and queues the resulting modification times as a local update, then applies those times through
 * applyDeletion. Finally it verifies that each document sits in the deleted-items root or a
 * trashed service.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.DocumentCallback;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;
import com.nordedex.plugins.cloud.workspace.dto.ModificationTimes;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.annotation.Nonnull;

import jebl.util.ProgressListener;

public class SoftDeleteCheckRequest extends WorkspaceRequest<Void, ModificationTimes, Void> {
    private final List<AnnotatedPluginDocument> documents;

    public SoftDeleteCheckRequest(List<AnnotatedPluginDocument> documents, ProgressListener listener) {
        super(listener);
        // A null list is rejected with NullPointerException at construction.
        Preconditions.checkNotNull(documents);
        this.documents = documents;
    }

    @Override
    public void applyLock(WorkspaceItemLock lockManager) {
        lockManager.lockDocuments(documents, true);
    }

    @Nonnull
    @Override
    public Void execute(CloudWorkspaceClient client) throws RequestExecutionException {
        // The metadata is handed to queueLocalUpdate rather than returned, so execute always
        // returns null.
        queueLocalUpdate(client.fetchDocumentMetadata(getProgressListener(), documents).getResult());
        return null;
    }

    @Override
    protected void applyDeletion(
            WorkspaceLocalDataManager localDataManager,
            DocumentCallback documentCallback,
            CallbackRegistry callbackRegistry,
            ModificationTimes modificationTimes
    ) throws RequestExecutionException {
        localDataManager.applyModificationTimes(modificationTimes, callbackRegistry);
    }

    @Override
    public Void applyResult(WorkspaceLocalDataManager localDataManager, Void deletionResult, CallbackRegistry callbackRegistry) throws RequestExecutionException {
        for (AnnotatedPluginDocument apd : documents) {
            CloudWorkspaceService service = (CloudWorkspaceService) apd.getDatabase();
            // Each document's database is cast to CloudWorkspaceService, so a document from
            // another database throws ClassCastException. A document passes if that service is the
            // deleted-items root or isInTrash reports it; the first one that fails throws
            // IllegalStateException naming its service id and document name.
            if (service.isDeletedItemsRootFolder() || localDataManager.isInTrash((CloudWorkspaceService) apd.getDatabase())) {
                continue;
            }
            throw new IllegalStateException("Soft-deleted document appears to not have been soft-deleted locally: " + service.getUniqueID() + "/" + apd.getName());
        }
        // An empty list passes with nothing checked.
        return null;
    }
}

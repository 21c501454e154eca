/*
 * Applies a caller-supplied list of documents to the local workspace data without any server round
 * trip: execute returns null, and applyResult passes the stored list to the local data manager's
 * applyDocuments.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;

import java.util.List;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public class ApplyDocumentsRequest extends WorkspaceRequest<Void, Void, Void> {
    private final List<AnnotatedPluginDocument> documents;

    public ApplyDocumentsRequest(ProgressListener progressListener, List<AnnotatedPluginDocument> documents) {
        super(progressListener);
        this.documents = documents;
    }

    /**
     * Registers no lock with the lock manager.
     */
    @Override
    public void applyLock(WorkspaceItemLock lockManager) {
    }

    @Nullable
    @Override
    public Void execute(CloudWorkspaceClient client) throws RequestExecutionException {
        // nothing is fetched from the server; the documents are only applied locally
        return null;
    }

    @Override
    public Void applyResult(WorkspaceLocalDataManager localDataManager, Void fetchResult, CallbackRegistry callbackRegistry) throws RequestExecutionException {
        // The list given to the constructor is stored directly, so its contents at this point are
        // what get applied.
        localDataManager.applyDocuments(documents);
        return null;
    }
}

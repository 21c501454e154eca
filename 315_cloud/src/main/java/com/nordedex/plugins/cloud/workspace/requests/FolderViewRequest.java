/*
 * Extends DocumentSyncRequest so that each sync step also drives a FolderViewNotifier. The folder
 * is resolved during prepare and its view is loaded during execute. Each synced document is
 * announced through onDocumentSynced, and the final document collection is reconciled in
 * applyResult.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;

import java.util.Collection;

import javax.annotation.Nonnull;

import jebl.util.ProgressListener;

public class FolderViewRequest extends DocumentSyncRequest {
    private final FolderViewNotifier folderViewNotifier;

    public FolderViewRequest(CloudWorkspaceService service, ProgressListener progressListener, FolderViewNotifier folderViewNotifier) {
        super(service, progressListener);
        this.folderViewNotifier = folderViewNotifier;
    }

    @Override
    public void prepare(WorkspaceLocalDataManager workspaceLocalDataManager) {
        super.prepare(workspaceLocalDataManager);
        folderViewNotifier.resolveFolder(workspaceLocalDataManager);
    }

    @Nonnull
    @Override
    public Void execute(CloudWorkspaceClient client) throws RequestExecutionException {
        // The folder view is loaded before the parent's execute, so it is already set whenever
        // notifyAdded captures it.
        folderViewNotifier.fetchFolderView();
        return super.execute(client);
    }

    @Override
    protected void onDocumentSynced(CallbackRegistry callbackRegistry, AnnotatedPluginDocument apd) {
        super.onDocumentSynced(callbackRegistry, apd);
        folderViewNotifier.notifyAdded(callbackRegistry, apd);
    }

    @Nonnull
    @Override
    public Collection<AnnotatedPluginDocument> applyResult(WorkspaceLocalDataManager workspaceLocalDataManager, Void fetchResult, CallbackRegistry callbackRegistry) {
        Collection<AnnotatedPluginDocument> documents = super.applyResult(workspaceLocalDataManager, fetchResult, callbackRegistry);
        // notifyChanged receives the same collection that is returned to the caller. It announces
        // any document not yet notified and registers removal of previously notified ones missing
        // from it; it also clears the notifier's folder state.
        folderViewNotifier.notifyChanged(callbackRegistry, documents);
        return documents;
    }
}

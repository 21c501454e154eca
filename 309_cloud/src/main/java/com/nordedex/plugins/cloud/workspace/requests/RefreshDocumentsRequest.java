/*
 * Re-adds a given list of documents to the workspace without contacting the server. The background
 * step returns null, and applyToWorkspace passes the documents and the unlocked task queue to the
 * workspace manager.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.TaskQueue;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;

import java.util.List;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public class RefreshDocumentsRequest extends WorkspaceRequest<Void, Void, Void> {

    private final List<AnnotatedPluginDocument> documents;

    /**
     * A request that does nothing on the server and only calls {@link CloudWorkspaceManager2#addDocuments(List, TaskQueue)}
     */
    public RefreshDocumentsRequest(ProgressListener progressListener, List<AnnotatedPluginDocument> documents) {
        super(progressListener);
        this.documents = documents;
    }

    /**
     * Takes no lock and leaves the lock object untouched.
     */
    @Override
    public void applyLock(WorkspaceItemLock lock) {
        // No-op
    }

    @Nullable
    public Void fetchFromServer(CloudService cloudService) throws RequestExecutionException {
        // Nothing is fetched, so the value passed to applyToWorkspace is always null and is
        // ignored there.
        return null;
    }

    @Override
    public Void applyToWorkspace(CloudWorkspaceManager2 workspaceManager, Void ignored, TaskQueue noLockTaskList) throws RequestExecutionException {
        // This is the only work the request does, and the documents list is passed through as
        // given.
        workspaceManager.addDocuments(documents, noLockTaskList);
        return null;
    }

    @Nullable
    @Override
    public Object runInBackground(CloudService cloudService) throws RequestExecutionException {
        return fetchFromServer(cloudService);
    }
}

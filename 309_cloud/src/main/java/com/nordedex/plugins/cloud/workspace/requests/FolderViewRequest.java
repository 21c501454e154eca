package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.TaskQueue;

import java.util.Collection;

import javax.annotation.Nonnull;

import jebl.util.ProgressListener;

/**
 * Fetches and syncs a folder's documents and notifies about them with the properties from the associated
 * {@link com.nordedex.geneious.publicapi.databaseservice.FolderView FolderView} document
 *
 * @see FolderViewNotifier
 */
public class FolderViewRequest extends DocumentSyncRequest {
    private final FolderViewNotifier notifier;

    /**
     * @param database         Parent database of the folder document
     * @param progressListener Listener for the progress of the request
     * @param notifier         Object that tracks and notifies when documents are added to the current folder
     */
    public FolderViewRequest(CloudWorkspaceService database, ProgressListener progressListener, FolderViewNotifier notifier) {
        super(database, progressListener);
        this.notifier = notifier;
    }

    @Override
    public void beforeExecute(CloudWorkspaceManager2 manager) {
        super.beforeExecute(manager);
        // Must run in the foreground step so that fetchFolderView has a folder document to load in
        // the background.
        this.notifier.loadFolderDocument(manager);
    }

    @Override
    @Nonnull
    public Void syncDocuments(CloudService cloudService) throws RequestExecutionException {
        // Loaded before the sync so that documents added during the sync are notified with folder
        // view properties.
        this.notifier.fetchFolderView();
        return super.syncDocuments(cloudService);
    }

    @Override
    protected void onDocumentAdded(TaskQueue taskQueue, AnnotatedPluginDocument doc) {
        super.onDocumentAdded(taskQueue, doc);
        // The notifier ignores documents it has already reported, so repeated adds during a sync
        // are harmless.
        notifier.notifyAdded(taskQueue, doc);
    }

    @Nonnull
    @Override
    public Collection<AnnotatedPluginDocument> applyToWorkspace(CloudWorkspaceManager2 manager, Void unused, TaskQueue taskQueue) {
        Collection<AnnotatedPluginDocument> documents = super.applyToWorkspace(manager, unused, taskQueue);
        // Reports documents that disappeared since the last sync and resets the cached folder
        // view.
        this.notifier.syncDocuments(taskQueue, documents);
        return documents;
    }

    @Nonnull
    @Override
    public Object runInBackground(CloudService cloudService) throws RequestExecutionException {
        return syncDocuments(cloudService);
    }
}

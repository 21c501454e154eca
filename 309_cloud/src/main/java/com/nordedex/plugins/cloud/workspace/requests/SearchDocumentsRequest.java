/*
 * Searches the cloud workspace for items that match a query within one folder and have a given
 * deletion status, then turns each hit into a local document. An optional FolderViewNotifier is
 * primed in two steps, first the folder document in beforeExecute and then its FolderView in
 * search, so later add notifications carry folder-view properties. applyToWorkspace fetches each
 * result through the workspace manager and keeps the ones that resolve. It notifies each kept
 * document as added, then syncs the notifier so previously reported documents missing from this
 * result are reported as removed.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.nucleus.rest.model.DeletionStatusType;
import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.client.exceptions.SearchRequestException;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.TaskQueue;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.folder.SearchResults;
import com.nordedex.plugins.cloud.workspace.model.FolderContext;
import com.nordedex.plugins.cloud.workspace.search.SearchRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SearchDocumentsRequest extends WorkspaceRequest<List<FolderContext>, Void, SearchResults> {

    private final Query query;
    private final UUID folderId;
    /**
     * When null, every notifier step is skipped and the request only returns search results.
     */
    @Nullable
    private final FolderViewNotifier notifier;

    private final DeletionStatusType deletionStatus;

    /**
     * Performs a search on the cloud workspace with the given {@link Query Query} and then fetches all local data for the resulting documents.
     *
     * @param query              Query to search the cloud workspace with.
     * @param folderId           ID of a folder to restrict the search to.
     * @param notifier           Optional notifier for the documents found in a folder
     * @param deletionStatusType Deletion status of the documents to search for.
     */
    public SearchDocumentsRequest(Query query, UUID folderId, @Nullable FolderViewNotifier notifier, DeletionStatusType deletionStatusType) {
        super();
        this.query = query;
        this.folderId = folderId;
        this.notifier = notifier;
        this.deletionStatus = deletionStatusType;
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
        lock.lockWorkspace(false);
    }

    @Override
    public void beforeExecute(CloudWorkspaceManager2 manager) throws RequestExecutionException {
        if (notifier != null) {
            this.notifier.loadFolderDocument(manager);
        }
    }

    @Nullable
    public List<FolderContext> search(CloudService cloudService) throws RequestExecutionException {
        // Relies on loadFolderDocument having run in beforeExecute; if no folder document was
        // found, fetchFolderView does nothing and later notifications use an empty property map.
        if (notifier != null) {
            notifier.fetchFolderView();
        }
        try {
            // A SearchRequestException while building the search is wrapped in
            // RequestExecutionException.
            SearchRequest searchRequest = SearchRequest.create(query, cloudService.getWorkspace());
            return cloudService.listDeletedItems(getProgressListener(), searchRequest, folderId, deletionStatus);
        } catch (SearchRequestException e) {
            throw new RequestExecutionException("Failed to create search request", e, false);
        }
    }

    @Nonnull
    @Override
    public SearchResults applyToWorkspace(final CloudWorkspaceManager2 manager, final List<FolderContext> searchResults, final TaskQueue taskQueue) throws RequestExecutionException {
        final List<AnnotatedPluginDocument> documents = new ArrayList<>();
        for (FolderContext result : searchResults) {
            // Results the manager cannot resolve come back empty and are dropped, so the returned
            // list can be shorter than searchResults.
            Optional<AnnotatedPluginDocument> optionalApd = manager.fetchDocument(result, taskQueue);
            if (optionalApd.isPresent()) {
                documents.add(optionalApd.get());
                // notifyAdded returns early for documents it has already reported, so only newly
                // seen documents queue an add notification.
                if (notifier != null) {
                    notifier.notifyAdded(taskQueue, optionalApd.get());
                }
            }
        }
        if (notifier != null) {
            // Queues removal notices for previously notified documents absent from this result,
            // then clears the notifier's folder document and view, so a later run needs
            // beforeExecute to load them again.
            notifier.syncDocuments(taskQueue, documents);
        }
        return new SearchResults(documents);
    }

    @Nullable
    @Override
    public Object runInBackground(CloudService cloudService) throws RequestExecutionException {
        return search(cloudService);
    }
}

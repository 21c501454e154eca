/*
 * Runs a filtered listing of one folder on the server for a query and turns each returned sync
 * into a local document. An optional FilterRequest is notified before execution, when the search
 * starts, for each document found and once with the full list. Documents that fetchDocument cannot
 * produce are left out of the batch and of the notifications.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.cloud.client.CloudApi;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.client.exceptions.SearchRequestException;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceSync;
import com.nordedex.plugins.cloud.workspace.RunnableGroup;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.model.DocumentSync;
import com.nordedex.plugins.cloud.workspace.events.DocumentBatch;
import com.nordedex.plugins.cloud.workspace.search.SearchQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SearchRequest extends CloudRequest<List<DocumentSync>, Void, DocumentBatch> {
    private final Query query;
    private final UUID folderId;
    @Nullable
    private final FilterRequest listener;

    public SearchRequest(Query query, UUID folderId, @Nullable FilterRequest listener) {
        this.query = query;
        this.folderId = folderId;
        this.listener = listener;
    }

    @Override
    public void acquireLocks(WorkspaceItemLock lock) {
        lock.lockAllDocuments(false);
    }

    @Override
    public void preExecute(CloudWorkspaceSync localService) throws RequestExecutionException {
        // Without a FilterRequest every notification below is skipped.
        if (listener != null) {
            listener.preExecute(localService);
        }
    }

    @Nullable
    @Override
    public List<DocumentSync> executeRemote(CloudApi api) throws RequestExecutionException {
        return search(api);
    }

    @Nullable
    public List<DocumentSync> search(CloudApi api) throws RequestExecutionException {
        if (listener != null) {
            // Called before the query is built, so it fires even when building fails.
            listener.onSearchStart();
        }
        try {
            // The query is built against the server's root folder, while the listing itself is
            // limited to folderId.
            SearchQuery search = SearchQuery.create(query, api.getRootFolder());
            return api.listItemsFiltered(getListener(), search, folderId);
        } catch (SearchRequestException e) {
            // Build failures are rewrapped as RequestExecutionException with its boolean flag
            // false.
            throw new RequestExecutionException("Failed to create search request", e, false);
        }
    }

    @Nonnull
    @Override
    public DocumentBatch applyResult(CloudWorkspaceSync fetch, List<DocumentSync> children, RunnableGroup noLockTaskList) throws RequestExecutionException {
        return fetchDocuments(fetch, children, noLockTaskList);
    }

    @Nonnull
    public DocumentBatch fetchDocuments(CloudWorkspaceSync fetch, List<DocumentSync> children, RunnableGroup noLockTaskList) throws RequestExecutionException {
        List<AnnotatedPluginDocument> documents = new ArrayList<>();
        for (DocumentSync child : children) {
            // An empty Optional skips the child with no notification.
            final Optional<AnnotatedPluginDocument> document = fetch.fetchDocument(child, noLockTaskList);
            if(document.isPresent()) {
                documents.add(document.get());
                if (this.listener != null) {
                    this.listener.onDocumentFound(noLockTaskList, document.get());
                }
            }

        }
        if (this.listener != null) {
            // Called once after the loop, with an empty list if nothing was found.
            this.listener.onDocumentsFound(noLockTaskList, documents);
        }
        return new DocumentBatch(documents);
    }
}

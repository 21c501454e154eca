/*
 * Runs a query against one folder under a workspace lock and turns each returned DocumentContext
 * into a local document. When a FolderViewNotifier is given, it also keeps that notifier's
 * callback in step with the results. The notifier follows its usual order: resolveFolder in
 * prepare, fetchFolderView in execute, then notifyAdded and notifyChanged in applyResult.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.nucleus.rest.model.DeletionStatusType;
import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.client.exceptions.SearchRequestException;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;
import com.nordedex.plugins.cloud.workspace.dto.DocumentContext;
import com.nordedex.plugins.cloud.workspace.search.SearchRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Executes a search request on the server and materializes the results locally.
 */
public class SearchDocumentsRequest extends WorkspaceRequest<List<DocumentContext>, Void, List<AnnotatedPluginDocument>> {
    private final Query query;
    private final UUID folderId;
    @Nullable
    private final FolderViewNotifier folderViewNotifier;
    private final DeletionStatusType deletionStatus;

    public SearchDocumentsRequest(Query query, UUID folderId, @Nullable FolderViewNotifier folderViewNotifier, DeletionStatusType statusType) {
        this.query = query;
        this.folderId = folderId;
        this.folderViewNotifier = folderViewNotifier;
        this.deletionStatus = statusType;
    }

    @Override
    public void applyLock(WorkspaceItemLock lockManager) {
        // false is passed to lockWorkspace here, where SaveItemRequest passes true.
        lockManager.lockWorkspace(false);
    }

    @Override
    public void prepare(WorkspaceLocalDataManager workspaceLocalDataManager) throws RequestExecutionException {
        if (folderViewNotifier != null) {
            folderViewNotifier.resolveFolder(workspaceLocalDataManager);
        }
    }

    @Nullable
    @Override
    public List<DocumentContext> execute(CloudWorkspaceClient client) throws RequestExecutionException {
        if (folderViewNotifier != null) {
            folderViewNotifier.fetchFolderView();
        }
        try {
            // The query becomes a SearchRequest built with the client's search service; a
            // SearchRequestException raised inside the try is rethrown as
            // RequestExecutionException, with false as the third argument.
            SearchRequest searchRequest = SearchRequest.create(query, client.getSearchService());
            return client.searchItemsInFolder(getProgressListener(), searchRequest, folderId, deletionStatus);
        } catch (SearchRequestException e) {
            throw new RequestExecutionException("Failed to create search request", e, false);
        }
    }

    @Nonnull
    @Override
    public List<AnnotatedPluginDocument> applyResult(WorkspaceLocalDataManager localDataManager, List<DocumentContext> contexts, CallbackRegistry callbackRegistry) throws RequestExecutionException {
        List<AnnotatedPluginDocument> resultDocuments = new ArrayList<>();
        for (DocumentContext dc : contexts) {
            // Contexts that fail to materialize are left out of the result and are never
            // announced.
            Optional<AnnotatedPluginDocument> optionalApd = localDataManager.materializeDocument(dc, callbackRegistry);
            if (optionalApd.isPresent()) {
                resultDocuments.add(optionalApd.get());
                if (folderViewNotifier != null) {
                    // Each document is recorded as notified here, so the later notifyChanged finds
                    // nothing new to add for these documents.
                    folderViewNotifier.notifyAdded(callbackRegistry, optionalApd.get());
                }
            }
        }
        if (folderViewNotifier != null) {
            // This registers removal of documents notified earlier but missing from this result,
            // and clears the notifier's folder state. Example: previously notified {A, B} with
            // results [B, C] announces C and removes A.
            folderViewNotifier.notifyChanged(callbackRegistry, resultDocuments);
        }
        // The list keeps the order of the server's contexts.
        return resultDocuments;
    }
}

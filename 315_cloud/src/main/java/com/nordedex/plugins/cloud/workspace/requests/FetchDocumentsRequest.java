/*
 * Resolves a list of document URNs to local plugin documents, fetching from the cloud only those
 * not already present locally. prepare splits the URNs into foundUrns, whose local state is FOUND,
 * and pendingUrns. execute sends pendingUrns to the client and collects the returned document
 * contexts. handleResult passes each context through getOrFetchDocument and appends the URN of
 * every document it yields to foundUrns. Both lists are instance state, so prepare must run before
 * execute, and handleResult expects the list that execute returned.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.ItemStream;
import com.nordedex.plugins.cloud.client.exceptions.DocumentNotFoundException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;
import com.nordedex.plugins.cloud.workspace.dto.DocumentContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public class FetchDocumentsRequest extends WorkspaceRequest {

    private final List<URN> urns;
    private final List<URN> foundUrns;
    private final List<URN> pendingUrns;

    public FetchDocumentsRequest(ProgressListener progressListener, List<URN> urns) {
        super(progressListener);
        this.urns = new ArrayList<>(urns);
        this.foundUrns = new ArrayList<>(urns.size());
        // This is a separate copy because prepare removes entries from pendingUrns, while urns
        // stays whole for applyLock.
        this.pendingUrns = new ArrayList<>(this.urns);
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
        // Locks the full requested set, not only the URNs still pending.
        lock.lockDocuments(urns, false);
    }

    @Override
    public void prepare(WorkspaceLocalDataManager dataManager) throws RequestExecutionException {
        // The iterator's remove lets entries be dropped during the walk. For example, URNs [a, b,
        // c] with only b FOUND leave foundUrns [b] and pendingUrns [a, c].
        Iterator<URN> i = pendingUrns.iterator();
        while (i.hasNext()) {
            URN u = i.next();
            CloudLocalDocumentState state = dataManager.getDocumentStateByUrn(u);
            if (state.tag == CloudLocalDocumentState.Tag.FOUND) {
                foundUrns.add(u);
                i.remove();
            }
        }
    }

    /** @return a list <b>of documents that needs to be synced to local storage</b>. */
    @Nullable
    public List<DocumentContext> fetchDocuments(CloudWorkspaceClient client) throws RequestExecutionException {
        // Nothing is left to fetch, for example when every URN was FOUND in prepare. The empty
        // list makes handleResult add nothing.
        if (pendingUrns.isEmpty()) {
            return List.of();
        }
        ItemStream stream = client.getItemsByUrns(getProgressListener(), pendingUrns.toArray(URN[]::new));
        List<DocumentContext> results = new ArrayList<>();
        // Reads until the stream ends or the request's cancelable stops it. Only
        // DocumentNotFoundException is swallowed; any other exception from getValueOrThrow
        // propagates out of this method.
        while (stream.hasNext(getCancelable())) {
            try {
                DocumentContext documentRecord = (DocumentContext) stream.next().getValueOrThrow();
                results.add(documentRecord);
            } catch (DocumentNotFoundException e) {
                // documents missing on the server are skipped
            }
        }
        return results;
    }

    @Nonnull
    public List<URN> collectFoundUrns(WorkspaceLocalDataManager dataManager, List<DocumentContext> context, CallbackRegistry callbacks) throws RequestExecutionException {
        for (DocumentContext documentContext : context) {
            Optional<AnnotatedPluginDocument> document = dataManager.getOrFetchDocument(
                    documentContext, callbacks
            );
            // Documents the data manager can't supply are left out, so the result can be shorter
            // than the request. URNs found in prepare come first, then fetched ones in stream
            // order.
            document.ifPresent(d -> foundUrns.add(d.getURN()));
        }
        return foundUrns;
    }

    @Override
    @Nonnull
    public Object handleResult(WorkspaceLocalDataManager dataManager, Object result, CallbackRegistry callbacks) throws RequestExecutionException {
        return collectFoundUrns(dataManager, (List<DocumentContext>) result, callbacks);
    }

    @Override
    @Nullable
    public Object execute(CloudWorkspaceClient client) throws RequestExecutionException {
        return fetchDocuments(client);
    }

}

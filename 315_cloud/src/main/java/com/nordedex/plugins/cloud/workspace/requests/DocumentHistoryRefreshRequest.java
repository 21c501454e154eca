/*
 * Refreshes the document history of cloud documents from the server. prepare records the
 * additional-XML revision of each URN that is found locally. execute asks the client for only the
 * "DocumentHistory" element provider at those revisions. applyResult then registers one callback
 * per found document, which reinitializes its history from the fetched provider. No workspace lock
 * is taken, and revisionsByDocument is the state that prepare sets and the two later steps read.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public final class DocumentHistoryRefreshRequest extends WorkspaceRequest {
    private final List<URN> urns;
    /**
     * Maps document UUID to additional-XML revision. It is null until prepare runs, so fetching
     * and applying depend on prepare having run first.
     */
    private Map<UUID, Long> revisionsByDocument;

    public DocumentHistoryRefreshRequest(List<URN> urns, ProgressListener listener) {
        super(listener);
        this.urns = urns;
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
        /* Skip locking */
    }

    @Override
    public void prepare(WorkspaceLocalDataManager localData) throws RequestExecutionException {
        Map<UUID, Long> revisions = new LinkedHashMap<>();
        for (URN urn : urns) {
            CloudLocalDocumentState state = localData.getDocumentStateByUrn(urn);
            // URNs whose local state is anything other than FOUND are skipped without error.
            if (state.tag == CloudLocalDocumentState.Tag.FOUND) {
                revisions.put(state.getRecord().metadata.id, state.getRecord().metadata.additionalXmlRevision);
            }
        }
        revisionsByDocument = revisions;
    }

    public Map<UUID, Map<String, ElementProvider>> fetchDocumentHistories(CloudWorkspaceClient client) throws RequestExecutionException {
        // Skips the network call when no URN was found locally and returns an empty immutable map.
        if(revisionsByDocument.isEmpty()) {
            return Map.of();
        }
        // Requests just the DocumentHistory key for each document, at the revision recorded in
        // prepare.
        return client.getElementProviders(getProgressListener(), revisionsByDocument, Set.of("DocumentHistory"), false);
    }

    public Map<UUID, Map<String, ElementProvider>> applyDocumentHistories(
            WorkspaceLocalDataManager localData,
            Map<UUID, Map<String, ElementProvider>> history, CallbackRegistry callbacks) throws RequestExecutionException {
        // Iterates the prepared IDs rather than the response, so extra IDs in the response are
        // ignored. IDs missing from it, or lacking a DocumentHistory provider, are skipped.
        for (UUID uuid : revisionsByDocument.keySet()) {
            final @Nullable Map<String, ElementProvider> providers = history.get(uuid);
            if(providers == null) {
                continue;
            }

            final @Nullable ElementProvider provider = providers.get("DocumentHistory");
            if(provider == null) {
                continue;
            }

            // State is read again because it may have changed since prepare; only documents still
            // FOUND get a callback.
            CloudLocalDocumentState state = localData.getDocumentState(uuid);
            if(state.tag == CloudLocalDocumentState.Tag.FOUND) {
                callbacks.register("", () -> {
                    try {
                        // Runs when the callback fires, using the state captured here. An
                        // IOException only logs a warning, so the other documents' callbacks are
                        // unaffected.
                        PrivateApiUtilities.reinitializeDocumentHistory(state.getDocument(), provider);
                    } catch (IOException e) {
                        Logs.warning(e.getMessage());
                    }
                });
            }
        }
        // Returns the fetched map unchanged.
        return history;
    }

    @Override
    public Object execute(CloudWorkspaceClient client) throws RequestExecutionException {
        return fetchDocumentHistories(client);
    }

    @Override
    public Object applyResult(WorkspaceLocalDataManager localData, Object workspace, CallbackRegistry callbacks) throws RequestExecutionException {
        return applyDocumentHistories(localData, (Map<UUID, Map<String, ElementProvider>>) workspace, callbacks);
    }
}

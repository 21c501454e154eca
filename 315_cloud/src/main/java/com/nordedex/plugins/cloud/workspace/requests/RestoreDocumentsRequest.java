/*
 * Restores soft-deleted documents. It locks their URNs, converts each URN to a document UUID,
 * sends the set of ids to the client's restoreDeletedItems2, and applies the restored folders and
 * documents from the response to local data.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.nucleus.NucleusGeneiousDataModelConnector;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.nucleus.rest.model.RestoreDeletedItemsStatusResponse;
import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.BadCloudUrnException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public class RestoreDocumentsRequest extends WorkspaceRequest<RestoreDeletedItemsStatusResponse, Void, Void> {
    private final List<AnnotatedPluginDocument> documents;

    public RestoreDocumentsRequest(List<AnnotatedPluginDocument> documents, ProgressListener progressListener) {
        super(progressListener);
        this.documents = documents;
    }

    @Override
    public void applyLock(WorkspaceItemLock lockManager) {
        lockManager.lockDocumentUrns(documents.stream().map(AnnotatedPluginDocument::getURN).collect(Collectors.toList()), true);
    }

    @Nullable
    @Override
    public RestoreDeletedItemsStatusResponse execute(CloudWorkspaceClient client) throws RequestExecutionException {
        // A LinkedHashSet drops repeated ids while keeping list order, so two documents with the
        // same URN send one id.
        Set<UUID> documentIds = new LinkedHashSet<>();
        for (AnnotatedPluginDocument document : documents) {
            URN urn = document.getURN();
            // A URN with no extractable document id throws BadCloudUrnException while ids are
            // being collected, before the server is contacted, so one bad URN stops the whole
            // request.
            UUID uuid = NucleusGeneiousDataModelConnector.extractDocumentIdFromUrn(urn)
                    .orElseThrow(() -> new BadCloudUrnException(urn));
            documentIds.add(uuid);
        }
        return client.restoreDeletedItems2(getProgressListener(), documentIds);
    }

    @Override
    public Void applyResult(WorkspaceLocalDataManager localDataManager, RestoreDeletedItemsStatusResponse restoredItems, CallbackRegistry callbackRegistry) throws RequestExecutionException {
        // Both the restored folders and the restored documents from the response data go to
        // applyRestored together with the callback registry; a null response here throws
        // NullPointerException at getData.
        localDataManager.applyRestored(restoredItems.getData().getRestoredFolders(), restoredItems.getData().getRestoredDocuments(), callbackRegistry);
        return null;
    }
}

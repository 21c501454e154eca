/*
 * Restores a set of documents from deletion. It locks each document's URN, turns each URN into a
 * cloud document id, and sends all the ids in one restore call. It then applies the restored
 * folders and documents from the response to the manager with the task queue. Only the map's keys
 * are used; its UUID values are never read.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.nucleus.NucleusGeneiousDataModelConnector;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.nucleus.rest.model.RestoreDeletedItemsStatusResponse;
import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.client.exceptions.BadCloudUrnException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.TaskQueue;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class RestoreDocumentsRequest extends WorkspaceRequest {
    private final Map<AnnotatedPluginDocument, UUID> documentIds;

    public RestoreDocumentsRequest(Map<AnnotatedPluginDocument, UUID> documentIds) {
        this.documentIds = documentIds;
    }

    @Override
    public void applyLock(WorkspaceItemLock pathLock) {
        // Every document is locked by its URN with true as the second argument, unlike the
        // single-document fetch, which passes false.
        pathLock.lockDocuments(
                documentIds.keySet().stream().map(AnnotatedPluginDocument::getURN).collect(Collectors.toList()),
                true
        );
    }

    @Nullable
    public RestoreDeletedItemsStatusResponse restore(CloudService cloudService) throws RequestExecutionException {
        List<UUID> ids = new ArrayList<>();
        for (AnnotatedPluginDocument document: documentIds.keySet()) {
            URN urn = document.getURN();
            // A URN without a cloud document id aborts the whole request with BadCloudUrnException
            // before any remote call, so one bad document stops all of them.
            UUID id = NucleusGeneiousDataModelConnector.extractDocumentIdFromUrn(urn)
                    .orElseThrow(() -> new BadCloudUrnException(urn));
            ids.add(id);
        }
        return cloudService.restoreItems(
                getProgressListener(),
                ids
        );
    }

    /**
     * Reads the restored folders and documents from the response data, so the response must be
     * non-null here even though restore is marked nullable.
     */
    public Void applyResponse(CloudWorkspaceManager2 manager, RestoreDeletedItemsStatusResponse response, TaskQueue taskList) throws RequestExecutionException {
        manager.applyDeletedFolders(
                response.getData().getRestoredFolders(),
                response.getData().getRestoredDocuments(),
                taskList
        );
        return null;
    }

    @Override
    public Object processResult(CloudWorkspaceManager2 manager, Object response, TaskQueue taskList) throws RequestExecutionException {
        return applyResponse(manager, (RestoreDeletedItemsStatusResponse) response, taskList);
    }

    @Override
    @Nullable
    public Object executeRemote(CloudService cloudService) throws RequestExecutionException {
        return restore(cloudService);
    }

}

/*
 * Reacts to a history-change notice for one document by queuing a DocumentHistoryRefreshRequest.
 * This happens only when the notice lists the DocumentHistory type, the document is FOUND locally,
 * and the remote modification time is later than the local updatedTime; each failed condition
 * returns early and queues nothing.
 */
package com.nordedex.plugins.cloud.workspace.requests.websocketRequests;

import com.nordedex.plugins.cloud.CloudThreadUtilities;
import com.nordedex.plugins.cloud.client.Ids;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;
import com.nordedex.plugins.cloud.workspace.requests.DocumentHistoryRefreshRequest;

import java.util.List;
import java.util.UUID;

import jebl.util.ProgressListener;

public class RefreshHistoryRequest extends DocumentRequest {
    private final UUID documentId;
    private final List<String> historyTypes;
    private final long modifiedSince;
    private final CloudWorkspace service;

    public RefreshHistoryRequest(UUID documentId, List<String> historyTypes, long modifiedSince, CloudWorkspace service) {
        this.documentId = documentId;
        this.historyTypes = historyTypes;
        this.modifiedSince = modifiedSince;
        this.service = service;
    }

    @Override
    public void applyLock(WorkspaceItemLock itemLock) {
        itemLock.addItem(Ids.fromUuid(documentId), true);
    }

    @Override
    public void applyToWorkspace(WorkspaceLocalDataManager dataManager, CallbackRegistry callbackRegistry) {
        // An exact string match; other history types listed in the notice are ignored by this
        // request.
        if (!historyTypes.contains("DocumentHistory")) {
            return;
        }
        CloudLocalDocumentState localState = dataManager.getDocumentState(documentId);
        if (localState.tag != CloudLocalDocumentState.Tag.FOUND) {
            return;
        }
        long localUpdatedTime = localState.getRecord().metadata.updatedTime;
        // Refresh only when the remote change is strictly newer. With modifiedSince 1000 and a
        // local updatedTime of 1000 nothing happens, while 1001 triggers a refresh. Both values
        // must use the same time units for this comparison to hold.
        if (modifiedSince <= localUpdatedTime) {
            return;
        }
        // The refresh request takes a list of ids; here the list holds just this document.
        DocumentHistoryRefreshRequest wsRequest = new DocumentHistoryRefreshRequest(List.of(Ids.fromUuid(documentId)), ProgressListener.EMPTY);
        CloudThreadUtilities.logExceptions(service.executeInBackground(wsRequest));
    }
}

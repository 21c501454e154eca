/*
 * Fetches a document the workspace has heard of but may not hold. A ProcessDocumentsRequest is
 * queued in the background only when the local state is NOT_FOUND; any other state, including
 * FOUND, leaves the workspace untouched.
 */
package com.nordedex.plugins.cloud.workspace.requests.websocketRequests;

import com.nordedex.plugins.cloud.CloudThreadUtilities;
import com.nordedex.plugins.cloud.client.Ids;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;
import com.nordedex.plugins.cloud.workspace.requests.ProcessDocumentsRequest;

import java.util.UUID;

import jebl.util.ProgressListener;

public class FetchMissingDocumentRequest extends DocumentRequest {
    private final UUID documentId;
    private final CloudWorkspace service;

    public FetchMissingDocumentRequest(UUID documentId, CloudWorkspace service) {
        this.documentId = documentId;
        this.service = service;
    }

    @Override
    public void applyLock(WorkspaceItemLock itemLock) {
        // The lock covers only this one document's id, converted from the UUID with Ids.fromUuid.
        itemLock.addItem(Ids.fromUuid(documentId), true);
    }

    @Override
    public void applyToWorkspace(WorkspaceLocalDataManager dataManager, CallbackRegistry callbackRegistry){
        CloudLocalDocumentState localState = dataManager.getDocumentState(documentId);
        // Checked before queuing, so repeated notices for a document that is present, or in any
        // state other than NOT_FOUND, start no fetch.
        if (localState.tag != CloudLocalDocumentState.Tag.NOT_FOUND) {
            return;
        }
        ProcessDocumentsRequest wsRequest = new ProcessDocumentsRequest(ProgressListener.EMPTY, documentId);
        // The background result goes to logExceptions and is not awaited or checked here.
        CloudThreadUtilities.logExceptions(service.executeInBackground(wsRequest));
    }
}

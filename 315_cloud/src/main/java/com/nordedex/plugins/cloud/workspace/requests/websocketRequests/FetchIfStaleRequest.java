/*
 * Handles a notice that a document changed remotely. Unless the local copy is already at or past
 * the announced version, it queues a background ProcessDocumentsRequest for that document on the
 * workspace.
 */
package com.nordedex.plugins.cloud.workspace.requests.websocketRequests;

import com.nordedex.plugins.cloud.CloudThreadUtilities;
import com.nordedex.plugins.cloud.client.Ids;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;
import com.nordedex.plugins.cloud.workspace.requests.ProcessDocumentsRequest;

import java.util.UUID;

import jebl.util.ProgressListener;

public class FetchIfStaleRequest extends DocumentRequest {
    private final UUID documentId;
    /**
     * May be null; a null version never counts as up to date, so it always leads to a fetch.
     */
    private final Long knownVersion;
    private final CloudWorkspace service;


    public FetchIfStaleRequest(UUID documentId, Long knownVersion, CloudWorkspace service) {
        this.documentId = documentId;
        this.knownVersion = knownVersion;
        this.service = service;
    }

    @Override
    public void applyLock(WorkspaceItemLock itemLock) {
        itemLock.addItem(Ids.fromUuid(documentId), true);
    }

    @Override
    public void applyToWorkspace(WorkspaceLocalDataManager dataManager, CallbackRegistry callbackRegistry) {
        // A document missing locally also fails this check, so it is fetched as well.
        if (isUpToDate(dataManager, documentId, knownVersion)) {
            return;
        }
        ProcessDocumentsRequest wsRequest = new ProcessDocumentsRequest(ProgressListener.EMPTY, documentId);
        // The result of executeInBackground is handed to CloudThreadUtilities.logExceptions rather
        // than inspected here.
        CloudThreadUtilities.logExceptions(service.executeInBackground(wsRequest));
    }
}

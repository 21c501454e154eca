/*
 * Removes one document from the local workspace by passing it to refreshDeletedFolders as the only
 * deleted item, with an empty folder set, and sends notifications through the supplied callback
 * registry.
 */
package com.nordedex.plugins.cloud.workspace.requests.websocketRequests;

import com.nordedex.plugins.cloud.client.Ids;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;

import java.util.Set;
import java.util.UUID;

public class RemoveDocumentRequest extends DocumentRequest {
    private final UUID documentId;

    public RemoveDocumentRequest(UUID documentId) {
        this.documentId = documentId;
    }

    @Override
    public void applyLock(WorkspaceItemLock itemLock) {
        itemLock.addItem(Ids.fromUuid(documentId), true);
    }

    @Override
    public void applyToWorkspace(WorkspaceLocalDataManager dataManager, CallbackRegistry callbackRegistry) throws RequestExecutionException {
        // Any RequestExecutionException from the data manager passes out through execute.
        dataManager.refreshDeletedFolders(Set.of(), Set.of(documentId), callbackRegistry);
    }
}

/*
 * Applies a deletion-related timestamp change to one document. A forced update goes straight to
 * processDeleteDocument; otherwise the timestamp is recorded as that document's soft-deletion
 * expiry.
 */
package com.nordedex.plugins.cloud.workspace.requests.websocketRequests;

import com.nordedex.plugins.cloud.client.Ids;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UpdateTimestampRequest extends DocumentRequest {
    private final UUID documentId;
    private final boolean forceUpdate;
    private final OffsetDateTime timestamp;

    public UpdateTimestampRequest(UUID documentId, boolean forceUpdate, OffsetDateTime timestamp) {
        this.documentId = documentId;
        this.forceUpdate = forceUpdate;
        this.timestamp = timestamp;
    }

    @Override
    public void applyLock(WorkspaceItemLock itemLock) {
        itemLock.addItem(Ids.fromUuid(documentId), true);
    }

    @Override
    public void applyToWorkspace(WorkspaceLocalDataManager dataManager, CallbackRegistry callbacks) {
        if (forceUpdate) {
            // On this path the timestamp field plays no part.
            dataManager.processDeleteDocument(documentId, true, callbacks);
        } else {
            // applySoftDeletionExpiry takes a map from id strings to expiry times, so this builds
            // a single entry keyed by the UUID's string form.
            Map<String, OffsetDateTime> expiryMap = new HashMap<>();
            expiryMap.put(documentId.toString(), timestamp);
            dataManager.applySoftDeletionExpiry(expiryMap, callbacks);
        }
    }
}

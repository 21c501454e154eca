/*
 * Applies a timestamp change for one document to the local store, choosing between two store
 * calls. When singleDocument is true, applyTo calls updateDocument with the UUID and the flag
 * true, and the stored timestamp is not passed on. Otherwise it builds a one-entry map from the
 * UUID's string form to the timestamp and hands that map to updateTimestamps.
 */
package com.nordedex.plugins.cloud.workspace.operations;

import com.nordedex.plugins.cloud.client.UrnFactory;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.OperationCallback;
import com.nordedex.plugins.cloud.workspace.LocalDocumentStore;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.UUID;

public class SetDocumentTimestamp extends WorkspaceOperation {
    private final UUID documentUuid;
    private final boolean singleDocument;
    private final OffsetDateTime timestamp;

    public SetDocumentTimestamp(UUID documentUuid, boolean singleDocument, OffsetDateTime timestamp) {
        this.documentUuid = documentUuid;
        this.singleDocument = singleDocument;
        this.timestamp = timestamp;
    }

    @Override
    public void acquireLock(WorkspaceItemLock lock) {
        lock.lockItem(UrnFactory.forDocument(documentUuid), true);
    }

    @Override
    public void applyTo(LocalDocumentStore workspace, OperationCallback callback) {
        if (singleDocument) {
            workspace.updateDocument(documentUuid, true, callback);
        } else {
            var timestampMap = new HashMap<String, OffsetDateTime>();
            // Keys are UUID.toString output, the standard hyphenated 36-character form, not the
            // UUID object.
            timestampMap.put(documentUuid.toString(), this.timestamp);
            workspace.updateTimestamps(timestampMap, callback);
        }
    }
}

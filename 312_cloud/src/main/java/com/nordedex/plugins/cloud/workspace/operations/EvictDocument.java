/*
 * Removes one document from the local store while holding that document's lock, by asking the
 * store to update its document set.
 */
package com.nordedex.plugins.cloud.workspace.operations;

import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.client.UrnFactory;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.OperationCallback;
import com.nordedex.plugins.cloud.workspace.LocalDocumentStore;

import java.util.Set;
import java.util.UUID;

public class EvictDocument extends WorkspaceOperation {
    private final UUID documentUuid;

    public EvictDocument(UUID documentUuid) {
        this.documentUuid = documentUuid;
    }

    @Override
    public void acquireLock(WorkspaceItemLock lock) {
        lock.lockItem(UrnFactory.forDocument(documentUuid), true);
    }

    @Override
    public void applyTo(LocalDocumentStore workspace, OperationCallback callback) throws RequestExecutionException {
        // Passes an empty first set and a one-element second set holding only this UUID; a
        // RequestExecutionException from the store propagates out through execute.
        workspace.updateDocuments(Set.of(), Set.of(documentUuid), callback);

    }
}

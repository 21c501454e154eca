/*
 * Queues a background download of one document only when the local store has no record of it.
 * acquireLock locks the document's URN with the flag true. applyTo reads the local state and
 * enqueues a DownloadDocumentTask on the workspace queue only when the tag is NOT_FOUND.
 */
package com.nordedex.plugins.cloud.workspace.operations;

import com.nordedex.plugins.cloud.client.UrnFactory;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.tasks.DownloadDocumentTask;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.OperationCallback;
import com.nordedex.plugins.cloud.workspace.LocalDocumentStore;

import java.util.UUID;

import jebl.util.ProgressListener;

public class DownloadIfMissing extends WorkspaceOperation {
    private final UUID documentUuid;
    private final CloudWorkspace queue;

    public DownloadIfMissing(UUID documentUuid, CloudWorkspace queue) {
        this.documentUuid = documentUuid;
        this.queue = queue;
    }

    @Override
    public void acquireLock(WorkspaceItemLock lock) {
        lock.lockItem(UrnFactory.forDocument(documentUuid), true);
    }

    @Override
    public void applyTo(LocalDocumentStore workspace, OperationCallback callback) {
        CloudLocalDocumentState localState = workspace.getDocumentState(documentUuid);
        // Any other tag means the store already has a copy or an entry for this document, so
        // nothing is queued and the method returns quietly.
        if(localState.tag != CloudLocalDocumentState.Tag.NOT_FOUND) {
            return;
        }

        queue.enqueue(new DownloadDocumentTask(
                ProgressListener.EMPTY,
                documentUuid));
    }
}

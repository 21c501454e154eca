/*
 * Queues a download of one document unless the local copy is already at or past a given version.
 * applyTo hands the comparison to the shared isUpToDate check in WorkspaceOperation, and when that
 * returns false it enqueues a DownloadDocumentTask on the workspace queue.
 */
package com.nordedex.plugins.cloud.workspace.operations;

import com.nordedex.plugins.cloud.client.UrnFactory;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.tasks.DownloadDocumentTask;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.OperationCallback;
import com.nordedex.plugins.cloud.workspace.LocalDocumentStore;

import java.util.UUID;

import jebl.util.ProgressListener;

public class DownloadIfOutdated extends WorkspaceOperation {
    private final UUID documentUuid;
    /**
     * May be null; isUpToDate then returns false for every local state, so a null version always
     * queues a download.
     */
    private final Long version;
    private final CloudWorkspace queue;

    public DownloadIfOutdated(UUID documentUuid, Long version, CloudWorkspace queue) {
        this.documentUuid = documentUuid;
        this.version = version;
        this.queue = queue;
    }

    @Override
    public void acquireLock(WorkspaceItemLock lock) {
        lock.lockItem(UrnFactory.forDocument(documentUuid), true);
    }

    @Override
    public void applyTo(LocalDocumentStore workspace, OperationCallback callback) {
        if(isUpToDate(workspace, documentUuid, version)) {
            return;
        }

        queue.enqueue(new DownloadDocumentTask(
                ProgressListener.EMPTY,
                documentUuid));
    }
}

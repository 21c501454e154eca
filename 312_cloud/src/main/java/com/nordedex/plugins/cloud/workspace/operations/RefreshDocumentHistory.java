/*
 * Queues a fresh download of one document when the remote side reports a newer history revision
 * than the local copy holds. applyTo passes three gates in order: the change types must include
 * the exact string "DocumentHistory", the document must be FOUND locally, and remoteRevision must
 * exceed the local metadata.historyRevision. Only then is a DownloadDocumentsTask for the
 * document's URN enqueued.
 */
package com.nordedex.plugins.cloud.workspace.operations;

import com.nordedex.plugins.cloud.client.UrnFactory;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.tasks.DownloadDocumentsTask;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.OperationCallback;
import com.nordedex.plugins.cloud.workspace.LocalDocumentStore;

import java.util.List;
import java.util.UUID;

import jebl.util.ProgressListener;

public class RefreshDocumentHistory extends WorkspaceOperation {
    private final UUID documentUuid;
    /**
     * Matched by exact, case-sensitive string; other entries in the list have no effect here.
     */
    private final List<String> types;
    private final long remoteRevision;
    private final CloudWorkspace queue;

    public RefreshDocumentHistory(UUID documentUuid, List<String> types, long remoteRevision, CloudWorkspace queue) {
        this.documentUuid = documentUuid;
        this.types = types;
        this.remoteRevision = remoteRevision;
        this.queue = queue;
    }

    @Override
    public void acquireLock(WorkspaceItemLock lock) {
        lock.lockItem(UrnFactory.forDocument(documentUuid), true);
    }

    @Override
    public void applyTo(LocalDocumentStore workspace, OperationCallback callback) {
        if (!types.contains("DocumentHistory")) {
            return;
        }
        CloudLocalDocumentState localState = workspace.getDocumentState(documentUuid);
        // A document that is missing or in any other non-FOUND state has no local revision to
        // compare, so it is skipped.
        if (localState.tag != CloudLocalDocumentState.Tag.FOUND) {
            return;
        }
        long localRevision = localState.getDocument().metadata.historyRevision;
        // Equal revisions count as current: remote 5 against local 5 returns, remote 6 against
        // local 5 queues a download.
        if (remoteRevision <= localRevision) {
            return;
        }

        // The batch task takes a list, so the single document's URN is wrapped in a one-element
        // list.
        var downloadHistoryTask = new DownloadDocumentsTask(List.of(UrnFactory.forDocument(documentUuid)), ProgressListener.EMPTY);
        queue.enqueue(downloadHistoryTask);
    }
}

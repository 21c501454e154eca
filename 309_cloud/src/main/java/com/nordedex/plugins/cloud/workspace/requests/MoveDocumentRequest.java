/*
 * Exclusive request that moves one document, identified by URN, into the folder with the given
 * UUID. It locks the document and asks CloudService.getDocumentRef for a SyncTarget in the
 * background. In complete it lets the manager perform the move only when that target's
 * requiresUpdater flag is set. The Boolean result is false when the move is skipped, and otherwise
 * whatever manager.moveDocument returns.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.NamedRunnableList;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.model.SyncTarget;

import java.util.UUID;

import javax.annotation.Nonnull;

public class MoveDocumentRequest extends WorkspaceRequest {

    private final URN document;
    private final UUID folderId;

    public MoveDocumentRequest(URN document, UUID folderId) {
        this.document = document;
        this.folderId = folderId;
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
        // Locks just this document; the true flag is passed to lockDocument as is.
        lock.lockDocument(document, true);
    }

    @Nonnull
    public SyncTarget fetchMoveTarget(com.nordedex.plugins.cloud.client.CloudService cloudService) throws ClientException {
        return cloudService.getDocumentRef(getProgressListener(), document, folderId);
    }


    @Nonnull
    public Boolean moveDocument(CloudWorkspaceManager2 manager, SyncTarget target, NamedRunnableList taskList) {
        // When requiresUpdater is false the code treats the document as already in folderId, logs
        // that and returns false without calling the manager.
        if (target.requiresUpdater) {
            return manager.moveDocument(target, taskList);
        } else {
            Logs.info("Cloud: Could not move document " + document + " to new folder " + folderId + " because it is already there");
            return false;
        }
    }


    @Override
    public boolean isExclusive() {
        return true;
    }

    @Nonnull
    @Override
    public Object complete(CloudWorkspaceManager2 manager, Object value, NamedRunnableList taskList) throws RequestExecutionException {
        // value is the SyncTarget produced by fetchMoveTarget during runInBackground.
        return moveDocument(manager, (SyncTarget) value, taskList);
    }

    @Nonnull
    @Override
    public Object runInBackground(com.nordedex.plugins.cloud.client.CloudService cloudService) throws RequestExecutionException {
        return fetchMoveTarget(cloudService);
    }
}

/*
 * Releases item locks described by an AccessEntry. Under an access lock it unlocks the entry's
 * server items through the client, then applies the entry's local items to local data.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.AccessEntry;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;

import jebl.util.ProgressListener;

public class UnlockDocumentsRequest extends WorkspaceRequest<Void, Void, Void> {
    private final AccessEntry unlock;

    public UnlockDocumentsRequest(ProgressListener progressListener, AccessEntry unlock) {
        super(progressListener);
        this.unlock = unlock;
    }

    @Override
    public void applyLock(WorkspaceItemLock lockManager) {
        lockManager.lockAccess();
    }

    @Override
    public Void execute(CloudWorkspaceClient client) throws RequestExecutionException {
        // ProgressListener.EMPTY is passed instead of the request's own listener, so this call
        // reports no progress to it.
        client.unlockItems(ProgressListener.EMPTY, unlock.serverItems);
        return null;
    }

    @Override
    public Void applyResult(WorkspaceLocalDataManager localDataManager, Void response, CallbackRegistry callbackRegistry) throws RequestExecutionException {
        localDataManager.applyUnlock(unlock.localItems);
        return null;
    }
}

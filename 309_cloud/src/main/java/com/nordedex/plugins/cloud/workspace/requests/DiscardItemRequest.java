/*
 * Discards the workspace entry at a path. It calls unlockAll instead of taking a lock, makes one
 * remote call for the path, then removes the local entry for that same path through the manager.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.TaskQueue;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;

import jebl.util.ProgressListener;

public class DiscardItemRequest extends WorkspaceRequest {
    private final String path;

    public DiscardItemRequest(ProgressListener progressListener, String path) {
        super(progressListener);
        this.path = path;
    }

    @Override
    public void applyLock(WorkspaceItemLock pathLock) {
        // Instead of taking a lock, this request calls unlockAll on the lock it is given.
        pathLock.unlockAll();
    }

    public Void discardRemote(CloudService cloudService) throws RequestExecutionException {
        // The remote call gets an empty progress listener, so it reports nothing to the listener
        // passed to the constructor.
        cloudService.authenticate(
                ProgressListener.EMPTY,
                path
        );
        return null;
    }

    /**
     * The remote value and task queue are ignored; only the path is used.
     */
    public Void removeLocal(CloudWorkspaceManager2 manager, Void remote, TaskQueue taskList) throws RequestExecutionException {
        manager.removeEntry(
                path
        );
        return null;
    }

    @Override
    public Object processResult(CloudWorkspaceManager2 manager, Object remote, TaskQueue taskList) throws RequestExecutionException {
        return removeLocal(manager, (Void) remote, taskList);
    }

    @Override
    public Object executeRemote(CloudService cloudService) throws RequestExecutionException {
        return discardRemote(cloudService);
    }
}

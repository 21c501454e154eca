package com.nordedex.plugins.cloud.client.nucleus.websocket;

import com.nordedex.plugins.cloud.client.exceptions.RefreshNeededException;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;

/**
 * Interface for a request that can be executed locally for a workspace.
 */
public interface LocalWorkspaceRequestExecutor extends NucleusRequestExecutor {
    /**
     * Runs the request against local workspace data only; RefreshNeededException signals that the
     * local data cannot answer it.
     */
    void execute(WorkspaceLocalDataManager workspaceLocalDataManager, CallbackRegistry callbackRegistry) throws RefreshNeededException;
}

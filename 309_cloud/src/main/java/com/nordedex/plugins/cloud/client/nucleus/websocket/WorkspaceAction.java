package com.nordedex.plugins.cloud.client.nucleus.websocket;

import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager;
import com.nordedex.plugins.cloud.workspace.NamedRunnableList;

/**
 * A queued event that changes the workspace itself rather than the folder state; the processor
 * runs it on a scheduled thread, not on the event thread.
 */
public interface WorkspaceAction extends Marker {
    /**
     * Applies this action to the workspace. Work added to {@code todo} is run after this method returns.
     *
     * @param rootStateManager The manager that represents the entire workspace.
     * @param todo             A set of actions to perform after
     * @throws RequestExecutionException If the action could not be applied.
     */
    void applyToWorkspace(CloudWorkspaceManager rootStateManager, NamedRunnableList todo) throws RequestExecutionException;
}

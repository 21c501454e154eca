package com.nordedex.plugins.cloud.client.nucleus.websocket;

import com.nordedex.plugins.cloud.client.exceptions.RefreshNeededException;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.NamedRunnableList;

/**
 * A queued event applied to the folder state while the state lock is held on the event processor
 * thread.
 */
public interface StateAction extends Marker {
    /**
     * Applies this action to the workspace state. Work added to {@code todo} is run after this method returns.
     *
     * @param rootStateManager The manager that represents the entire workspace state.
     * @param todo A set of actions to perform after
     * @throws RefreshNeededException If the affected folder subtree needs to be synced before the change can be
     * applied to the state.
     */
    void applyToState(CloudWorkspaceManager2 rootStateManager, NamedRunnableList todo) throws RefreshNeededException;
}

package com.nordedex.plugins.cloud.client.nucleus.websocket;

import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;

/**
 * Interface for requests that can be executed for a workspace.
 */
public interface WorkspaceRequestExecutor extends NucleusRequestExecutor {
    /**
     * Runs the request against the given cloud workspace; callbacks go through the registry, and
     * failures are reported as RequestExecutionException.
     */
    void execute(CloudWorkspace workspace, CallbackRegistry callbackRegistry) throws RequestExecutionException;
}

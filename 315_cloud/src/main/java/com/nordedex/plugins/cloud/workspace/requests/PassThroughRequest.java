/*
 * Base for requests whose server response is also their final result: the fetch type and the
 * result type are both Resp.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;

import jebl.util.ProgressListener;

/**
 * The response from the server does not need to be materialized locally.
 */
public abstract class PassThroughRequest<Resp> extends WorkspaceRequest<Resp, Void, Resp> {

    public PassThroughRequest(ProgressListener progressListener) {
        super(progressListener);
    }

    /**
     * Ignores the local data manager and the callback registry and hands back the fetched value,
     * including null.
     */
    @Override
    public Resp applyResult(WorkspaceLocalDataManager workspaceLocalDataManager, Resp result, CallbackRegistry callbackRegistry) throws RequestExecutionException {
        return result;
    }
}

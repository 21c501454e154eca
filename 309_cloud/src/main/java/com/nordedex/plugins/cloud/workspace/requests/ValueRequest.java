package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.TaskQueue;

import jebl.util.ProgressListener;

/**
 * Simple request that fetches a value of a given type from the cloud and passes the result back out again unchanged.
 *
 * @param <T> The value type
 */
public abstract class ValueRequest<T> extends WorkspaceRequest<T, Void, T> {

    public ValueRequest(ProgressListener progressListener) {
        super(progressListener);
    }

    @Override
    public T applyToWorkspace(CloudWorkspaceManager2 cloudWorkspaceManager, T cloudData, TaskQueue workspaceQueue) throws RequestExecutionException {
        // Just pass the fetched data through
        return cloudData;
    }
}

/*
 * Base for requests that only fetch a value: the remote result, the value handed to applyResult
 * and the final result share one type, and applyResult returns the value without touching local
 * data.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceSync;
import com.nordedex.plugins.cloud.workspace.RunnableGroup;

import jebl.util.ProgressListener;

public abstract class ResultRequest<R> extends CloudRequest<R, Void, R> {
    public ResultRequest(ProgressListener listener) {
        super(listener);
    }

    @Override
    public R applyResult(CloudWorkspaceSync localData, R value, RunnableGroup noLockTaskList) throws RequestExecutionException {
        return value;
    }
}

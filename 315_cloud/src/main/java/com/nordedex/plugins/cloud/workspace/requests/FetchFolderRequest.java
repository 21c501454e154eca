/*
 * Asks the client for system info using this request's progress listener and returns it as the
 * execution result. It takes no lock and has no prepare step or result handling of its own.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.SystemInfo;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public class FetchFolderRequest extends PassThroughRequest {

    public FetchFolderRequest(ProgressListener progressListener) {
        super(progressListener);
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
    }

    @Nullable
    public SystemInfo fetchFolder(CloudWorkspaceClient client) throws RequestExecutionException {
        // May be null, as the nullable annotations on this method and on execute allow, so callers
        // of execute must check.
        return client.getSystemInfo(getProgressListener());
    }

    @Nullable
    @Override
    public Object execute(CloudWorkspaceClient client) throws RequestExecutionException {
        return fetchFolder(client);
    }

}

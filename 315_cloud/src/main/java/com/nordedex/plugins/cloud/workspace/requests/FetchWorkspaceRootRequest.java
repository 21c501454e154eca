/*
 * Fetches quota information from the cloud while holding the account lock and returns it unchanged
 * from execute; the result may be null.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.QuotaInfo;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public class FetchWorkspaceRootRequest extends PassThroughRequest {

    public FetchWorkspaceRootRequest(ProgressListener progressListener) {
        super(progressListener);
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
        // Takes the account lock, shared with the user-list and user-update requests.
        lock.lockAccount();
    }

    @Nullable
    public QuotaInfo fetchWorkspaceRoot(CloudWorkspaceClient client) throws RequestExecutionException {
        return client.getQuotaInfo(getProgressListener());
    }

    @Nullable
    @Override
    public Object execute(CloudWorkspaceClient client) throws RequestExecutionException {
        return fetchWorkspaceRoot(client);
    }

}

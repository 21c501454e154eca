/*
 * Loads the user list from the cloud through the client's getUserManager call while holding the
 * account lock, and returns it unchanged as the execution result.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.UserList;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;

import javax.annotation.Nonnull;

import jebl.util.ProgressListener;

public final class FetchRootFolderRequest extends PassThroughRequest {

    public FetchRootFolderRequest(
            ProgressListener progressListener
    ) {
        super(progressListener);
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
        // Takes the same account lock as the user-update and quota requests.
        lock.lockAccount();
    }

    @Nonnull
    public UserList fetchRootFolder(CloudWorkspaceClient client) throws ClientException {
        // Non-null per the annotation. Client failures surface as ClientException and pass through
        // execute.
        return client.getUserManager(getProgressListener());
    }

    @Nonnull
    @Override
    public Object execute(CloudWorkspaceClient client) throws RequestExecutionException {
        return fetchRootFolder(client);
    }

}

/*
 * Request that takes the account lock and, in its background step, calls
 * CloudService.getAccountInfo and returns the UserDetails2 it yields, declared non-null.
 * runInBackground only delegates to fetchResource.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.UserDetails2;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;

import javax.annotation.Nonnull;

import jebl.util.ProgressListener;

public final class FetchResourceRequest extends ValueRequest {

    public FetchResourceRequest(ProgressListener progressListener) {
        super(progressListener);
    }


    @Override
    public void applyLock(WorkspaceItemLock lock) {
        lock.lockAccount();
    }


    @Nonnull
    public UserDetails2 fetchResource(com.nordedex.plugins.cloud.client.CloudService cloudService) throws ClientException {
        // Any ClientException from the account call propagates to the caller of fetchResource or
        // runInBackground.
        return cloudService.getAccountInfo(getProgressListener());
    }

    @Nonnull
    @Override
    public Object runInBackground(com.nordedex.plugins.cloud.client.CloudService cloudService) throws RequestExecutionException {
        return fetchResource(cloudService);
    }
}

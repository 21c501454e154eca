/*
 * Request that takes the account lock and, in the background step, asks CloudService.getStatistics
 * for an AccountStatus; fetchItem does the call and runInBackground only delegates to it.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.AccountStatus;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public class FetchItemRequest extends ValueRequest {

    public FetchItemRequest(ProgressListener progressListener) {
        super(progressListener);
    }


    @Override
    public void applyLock(WorkspaceItemLock lock) {
        // The account lock is the only lock this request takes.
        lock.lockAccount();
    }


    @Nullable
    public AccountStatus fetchItem(com.nordedex.plugins.cloud.client.CloudService cloudService) throws RequestExecutionException {
        return cloudService.getStatistics(getProgressListener());
    }

    @Nullable
    @Override
    public Object runInBackground(com.nordedex.plugins.cloud.client.CloudService cloudService) throws RequestExecutionException {
        // Null from getStatistics is passed through as the request's value rather than treated as
        // an error.
        return fetchItem(cloudService);
    }
}

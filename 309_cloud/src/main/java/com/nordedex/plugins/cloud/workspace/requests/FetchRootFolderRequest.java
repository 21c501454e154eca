/*
 * Lock-free request that reads an AccountInfo from CloudService.getQuota in the background.
 * fetchRootFolder does the call and runInBackground only delegates to it, so either can be used to
 * obtain the value.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.AccountInfo;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public class FetchRootFolderRequest extends ValueRequest {

    public FetchRootFolderRequest(ProgressListener progressListener) {
        super(progressListener);
    }


    @Override
    public void applyLock(WorkspaceItemLock lock) {
        /* read data operation (no need to lock) */
    }


    @Nullable
    public AccountInfo fetchRootFolder(com.nordedex.plugins.cloud.client.CloudService cloudService) throws RequestExecutionException {
        return cloudService.getQuota(getProgressListener());
    }

    /**
     * May return null when getQuota does; whoever consumes the request's value must handle a
     * missing AccountInfo.
     */
    @Nullable
    @Override
    public Object runInBackground(com.nordedex.plugins.cloud.client.CloudService cloudService) throws RequestExecutionException {
        return fetchRootFolder(cloudService);
    }
}

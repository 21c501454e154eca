/*
 * Background read request that passes its stored UUID and the request's progress listener to
 * CloudService.getUserProfile and returns the resulting Acl. runInBackground only delegates to
 * fetchByUuid, and applyLock takes no lock.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.Acl;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;

import java.util.UUID;

import javax.annotation.Nonnull;

import jebl.util.ProgressListener;

public final class FetchByUuidRequest extends ValueRequest {

    /**
     * UUID forwarded unchanged to getUserProfile; it is not checked for null here.
     */
    private final UUID folderUuid;

    public FetchByUuidRequest(ProgressListener progressListener, UUID folderUuid) {
        super(progressListener);
        this.folderUuid = folderUuid;
    }


    @Override
    public void applyLock(WorkspaceItemLock lock) {
        /* read data operation (no need to lock) */
    }


    @Nonnull
    public Acl fetchByUuid(com.nordedex.plugins.cloud.client.CloudService cloudService) throws ClientException {
        return cloudService.getUserProfile(getProgressListener(), folderUuid);
    }

    @Nonnull
    @Override
    public Object runInBackground(com.nordedex.plugins.cloud.client.CloudService cloudService) throws RequestExecutionException {
        // The Acl is returned as a plain Object for the request machinery; it is declared
        // non-null.
        return fetchByUuid(cloudService);
    }
}

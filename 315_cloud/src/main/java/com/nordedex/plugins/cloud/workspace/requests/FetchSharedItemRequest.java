/*
 * Fetches the sharing information of one item, given by UUID, as an access control list through
 * the client's getSharingInfo call, and returns it unchanged from execute. No lock is taken,
 * unlike the shared-items listing, which locks shared items.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.AccessControlList2;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;

import java.util.UUID;

import javax.annotation.Nonnull;

import jebl.util.ProgressListener;

public class FetchSharedItemRequest extends PassThroughRequest {

    private final UUID itemUuid;

    public FetchSharedItemRequest(ProgressListener progressListener, UUID itemUuid) {
        super(progressListener);
        this.itemUuid = itemUuid;
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
    }

    @Nonnull
    public AccessControlList2 fetchSharedItem(CloudWorkspaceClient client) throws RequestExecutionException {
        // Uses the UUID fixed at construction and the progress listener the request was built
        // with.
        return client.getSharingInfo(getProgressListener(), itemUuid);
    }

    @Nonnull
    @Override
    public Object execute(CloudWorkspaceClient client) throws RequestExecutionException {
        return fetchSharedItem(client);
    }

}

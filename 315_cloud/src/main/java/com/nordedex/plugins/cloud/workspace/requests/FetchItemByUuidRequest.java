/*
 * Fetches the access control list for a single item, identified by the UUID given at construction,
 * through the client's getPermissions call. It returns the list directly as the execution result
 * and takes no lock.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.AccessControlList2;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;

import java.util.UUID;

import javax.annotation.Nonnull;

import jebl.util.ProgressListener;

public final class FetchItemByUuidRequest extends PassThroughRequest {

    private final UUID itemUuid;

    public FetchItemByUuidRequest(ProgressListener progressListener, UUID itemUuid) {
        super(progressListener);
        this.itemUuid = itemUuid;
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
    }

    @Nonnull
    public AccessControlList2 fetchItemByUuid(CloudWorkspaceClient client) throws ClientException {
        // Uses the UUID fixed at construction. A ClientException raised by the client propagates
        // unchanged through execute.
        return client.getPermissions(getProgressListener(), itemUuid);
    }
    
    @Nonnull
    @Override
    public Object execute(CloudWorkspaceClient client) throws RequestExecutionException {
        return fetchItemByUuid(client);
    }
    
}

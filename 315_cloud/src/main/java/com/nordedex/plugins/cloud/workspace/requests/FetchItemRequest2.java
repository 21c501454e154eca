/*
 * Updates a user record on the cloud, found by UUID, with a new name, an optional description and
 * a path. The updated user list entry is returned as the execution result. The account lock is
 * taken for it.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.UserList;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public final class FetchItemRequest2 extends PassThroughRequest {

    private final UUID uuid;
    private final String name;
    /**
     * Passed to the client as is, so null is allowed here.
     */
    @Nullable
    private final String description;
    private final String path;

    public FetchItemRequest2(
            ProgressListener progressListener,
            UUID uuid,
            String name, @Nullable String description, String path
    ) {
        super(progressListener);
        this.uuid = uuid;
        this.name = name;
        this.description = description;
        this.path = path;
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
        // Takes the account lock because the request changes a user entry.
        lock.lockAccount();
    }

    @Nonnull
    public UserList.Entry fetchItem(CloudWorkspaceClient client) throws ClientException {
        // All four values captured at construction go out in one call. The returned entry is what
        // execute hands back.
        return client.updateUser2(getProgressListener(), uuid, name, description, path);
    }

    @Nonnull
    @Override
    public Object execute(CloudWorkspaceClient client) throws RequestExecutionException {
        return fetchItem(client);
    }

}

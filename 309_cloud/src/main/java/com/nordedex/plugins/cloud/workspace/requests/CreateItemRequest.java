/*
 * Creates an item through a single cloud service call, passing a name, a parent path, an optional
 * description and a type, and returns the service's ItemCreationResult. No local workspace state
 * is read or changed; the request only takes the users lock and hands its progress listener to the
 * call.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.primitives.UserDetails2;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public final class CreateItemRequest extends ValueRequest<UserDetails2.ItemCreationResult> {

    private final String name;
    private final String parentPath;
    private @Nullable
    final String description;
    private final String type;

    public CreateItemRequest(ProgressListener progressListener,
                             String name,
                             String parentPath,
                             @Nullable String description,
                             String type) {
        super(progressListener);
        this.name = name;
        this.parentPath = parentPath;
        this.description = description;
        this.type = type;
    }

    @Override
    public void applyLock(WorkspaceItemLock locker) {
        // Takes the same users lock as the deactivate and edit requests, so all three kinds of
        // request share that lock.
        locker.lockUsers();
    }

    @Nonnull
    @Override
    public UserDetails2.ItemCreationResult download(CloudService cloudService) throws ClientException {
        // The description may be null and is passed through unchanged; any ClientException from
        // the service propagates to the caller.
        return cloudService.createUser2(getProgressListener(), name, parentPath, description, type);
    }
}

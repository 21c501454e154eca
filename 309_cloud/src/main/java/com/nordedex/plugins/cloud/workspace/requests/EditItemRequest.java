package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.primitives.UserDetails2;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public final class EditItemRequest extends ValueRequest<UserDetails2.ItemCreationResult> {

    /**
     * The item to edit; the other fields replace its values on the server.
     */
    private final UUID id;
    private final String name;
    private @Nullable
    final String description;
    private final String type;

    public EditItemRequest(ProgressListener progressListener,
                           UUID id,
                           String name,
                           @Nullable String description,
                           String type) {
        super(progressListener);
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
    }

    @Override
    public void applyLock(WorkspaceItemLock locker) {
        // Same user lock as create and deactivate.
        locker.lockUsers();
    }

    @Nonnull
    @Override
    public UserDetails2.ItemCreationResult download(CloudService cloudService) throws ClientException {
        // A null description is passed through unchanged.
        return cloudService.updateUser2(getProgressListener(), id, name, description, type);
    }
}

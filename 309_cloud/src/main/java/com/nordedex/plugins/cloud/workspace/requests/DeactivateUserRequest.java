/*
 * Deactivates one user by id through a single cloud service call, passing the chosen
 * DeactivateUserBehaviour, and returns the service's ItemCreationResult. Like the create and edit
 * requests, it takes only the users lock and touches no local workspace state.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.primitives.DeactivateUserBehaviour;
import com.nordedex.plugins.cloud.primitives.UserDetails2;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;

import java.util.UUID;

import javax.annotation.Nonnull;

import jebl.util.ProgressListener;

public final class DeactivateUserRequest extends ValueRequest<UserDetails2.ItemCreationResult> {

    private final UUID userId;
    private final DeactivateUserBehaviour behaviour;

    public DeactivateUserRequest(ProgressListener progressListener,
                                 UUID userId,
                                 DeactivateUserBehaviour behaviour) {
        super(progressListener);
        this.userId = userId;
        this.behaviour = behaviour;
    }

    @Override
    public void applyLock(WorkspaceItemLock locker) {
        // The users lock is shared with item creation and editing.
        locker.lockUsers();
    }

    @Nonnull
    @Override
    public UserDetails2.ItemCreationResult download(CloudService cloudService) throws ClientException {
        // The behaviour value goes to the service unchanged; ClientException propagates.
        return cloudService.deactivateUser(getProgressListener(), userId, behaviour);
    }
}

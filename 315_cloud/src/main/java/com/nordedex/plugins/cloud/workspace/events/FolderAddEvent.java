package com.nordedex.plugins.cloud.workspace.events;

import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.google.common.base.Preconditions;

import java.util.UUID;

/**
 * Event for a {@link CloudWorkspaceService} that has been added.
 */
public final class FolderAddEvent {
    public final UUID folderId;
    public final CloudWorkspaceService service;
    public final boolean existing;

    private FolderAddEvent(UUID folderId, CloudWorkspaceService service, boolean existing) {
        this.folderId = folderId;
        this.service = service;
        this.existing = existing;
    }

    /**
     * Marked not pre-existing; unlike createNewFolder, the parent service is not checked.
     */
    public static FolderAddEvent create(UUID folderId, CloudWorkspaceService service) {
        Preconditions.checkNotNull(folderId);
        Preconditions.checkNotNull(service);
        return new FolderAddEvent(folderId, service, false);
    }

    /**
     * Creates an event indicating that the folder is completely new. The service must not have a parent service yet.
     */
    public static FolderAddEvent createNewFolder(UUID folderId, CloudWorkspaceService service) {
        Preconditions.checkNotNull(folderId);
        Preconditions.checkNotNull(service);
        Preconditions.checkArgument(service.getParentService() == null,
                "New folder must not have a parent folder already");
        // Fails with IllegalArgumentException if the service already has a parent service.
        return new FolderAddEvent(folderId, service, false);
    }

    /**
     * Creates an event to indicate that a folder exists locally already. The folder id is taken from the service's
     * parent workspace, which must be present.
     */
    public static FolderAddEvent createLocal(CloudWorkspaceService service) {
        Preconditions.checkNotNull(service);
        Preconditions.checkArgument(service.getParentWorkspace().isPresent(),
                "A pre-existing local folder must have a valid parent folder");
        // The id comes from the parent workspace, not the service itself, and the event is marked
        // existing.
        UUID folderId = service.getParentWorkspace().get().getCloudFolderId();
        return new FolderAddEvent(folderId, service, true);
    }
}
